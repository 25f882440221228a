/*
 * The outcome of opening a device-file session: either a lease on the acquired PPCS session or a
 * failure reason.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

import com.pelvivio.look_cam.ppcs.session.PpcsSessionLease

sealed interface DeviceFileSessionOpenResult {
    data class Success(val lease: PpcsSessionLease) : DeviceFileSessionOpenResult
    data class Failure(val reason: DeviceFileSessionOpenFailureReason) : DeviceFileSessionOpenResult
}
