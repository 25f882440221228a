/*
 * Extension functions that fold two narrower failure enums into the shared DeviceFileFailureReason
 * used by device-file operation results.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * Each session-open reason maps to the same-named shared reason.
 */
fun DeviceFileSessionOpenFailureReason.toDeviceFileFailureReason(): DeviceFileFailureReason = when (this) {
    DeviceFileSessionOpenFailureReason.PasswordError -> DeviceFileFailureReason.PasswordError
    DeviceFileSessionOpenFailureReason.InvalidId -> DeviceFileFailureReason.InvalidId
    DeviceFileSessionOpenFailureReason.Offline -> DeviceFileFailureReason.Offline
    DeviceFileSessionOpenFailureReason.ConnectOver -> DeviceFileFailureReason.ConnectOver
    DeviceFileSessionOpenFailureReason.Unknown -> DeviceFileFailureReason.Unknown
}

/**
 * All three command failures collapse into CommandFailed, so callers cannot tell them apart; with
 * no else branch, a new reason breaks compilation here.
 */
fun DevFileCommandFailureReason.toDeviceFileFailureReason(): DeviceFileFailureReason = when (this) {
    DevFileCommandFailureReason.NotConnected,
    DevFileCommandFailureReason.Timeout,
    DevFileCommandFailureReason.DecodeFailed -> DeviceFileFailureReason.CommandFailed
}
