package com.pelvivio.look_cam.repository.device

/**
 * These are the connection states reported for a device, including login and id failures.
 */
enum class DeviceStatus {
    Online,
    Offline,
    Connecting,
    PasswordError,
    ConnectOver,
    InvalidId,
    Denied,
}
