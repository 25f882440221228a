package com.pelvivio.look_cam.repository.device

/**
 * This tells whether a status came from a cached snapshot or from a new check.
 */
enum class DeviceStatusCheckSource {
    Cache,
    FreshCheck,
}
