/*
 * Bundles the outcome of a device login (session id, purpose, whether a new session was opened,
 * the login response) with a command-sending function. Both send methods route through that
 * function, and every request they send targets this context's virtualDeviceId.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse
import com.pelvivio.look_cam.ppcs.protocol.toCommandRequest

class PpcsSessionPostLoginContext(
    val virtualDeviceId: String,
    val password: String,
    val sessionId: Int,
    val purpose: PpcsSessionPurpose?,
    val openedNew: Boolean,
    val loginResponse: PpcsLoginDevResponse,
    private val commandSender: suspend (PpcsCommandRequest) -> PpcsCommandResult,
) {
    /**
     * Overwrites whatever device id the request carries with this context's id before sending.
     */
    suspend fun sendCommand(request: PpcsCommandRequest): PpcsCommandResult =
        commandSender(request.copy(virtualDeviceId = virtualDeviceId))

    /**
     * Builds the command request from the JSON request, the device id and the timezone offset. The
     * default offset is computed by TimeUtil on each call, not once.
     */
    suspend fun sendOneWayCommand(
        request: PpcsJsonCommandRequest,
        timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
    ): PpcsCommandResult =
        commandSender(
            request.toCommandRequest(
                virtualDeviceId,
                null,
                0L,
                timezoneHours,
            ),
        )
}
