/*
 * Outcome of ensuring a device: newly added, already present, or an error with a message.
 */
package com.pelvivio.look_cam.ui.device.add

sealed interface DeviceEnsureResult {
    data object Added : DeviceEnsureResult
    data object AlreadyExists : DeviceEnsureResult
    data class Error(val message: String) : DeviceEnsureResult
}
