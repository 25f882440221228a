/*
 * Converts the outcome of a file delete command into a DeviceFileOpResult that carries no value.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultResponse

internal fun DevFileCommandOutcome<PpcsStateResultResponse>.toDeleteResult(): DeviceFileOpResult<Unit> {
    return when (this) {
        is DevFileCommandOutcome.Success -> {
            // The code is read before the success check so that a rejection can report the
            // device's preferred code inside DeviceRejected.
            val code = value.preferredCode()
            if (value.isSuccess()) {
                DeviceFileOpResult.Success(Unit)
            } else {
                DeviceFileOpResult.Failure(DeviceFileFailureReason.DeviceRejected(code))
            }
        }
        is DevFileCommandOutcome.Failure -> DeviceFileOpResult.Failure(reason.toDeviceFileFailureReason())
    }
}
