/*
 * Reasons opening a device-file session can fail; Unknown covers any unmapped session state.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

enum class DeviceFileSessionOpenFailureReason {
    PasswordError,
    InvalidId,
    Offline,
    ConnectOver,
    Unknown,
}
