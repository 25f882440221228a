/*
 * Lists the outcomes a device access check can report.
 */
package com.pelvivio.look_cam.repository.device

enum class DeviceAccessCheckStatus {
    Unknown,
    Skipped,
    Ready,
    PasswordError,
    ConnectOver,
    InvalidId,
    Denied,
    Offline,
    NotInitialized,
    Error,
}
