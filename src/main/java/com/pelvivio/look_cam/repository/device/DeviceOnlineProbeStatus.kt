/*
 * Lists the possible outcomes of checking whether a device is online.
 */
package com.pelvivio.look_cam.repository.device

enum class DeviceOnlineProbeStatus {
    Unknown,
    Skipped,
    Online,
    Offline,
    InvalidId,
    NotInitialized,
    Error,
}
