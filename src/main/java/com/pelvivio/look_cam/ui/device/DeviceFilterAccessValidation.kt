/*
 * Result of checking a device filter: AllDevices with no data, Accessible with the device detail,
 * or Inaccessible with the device id and a message.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceDetail

sealed interface DeviceFilterAccessValidation {
    data object AllDevices : DeviceFilterAccessValidation
    data class Accessible(val detail: DeviceDetail) : DeviceFilterAccessValidation
    data class Inaccessible(
        val deviceId: String,
        val message: UiText
    ) : DeviceFilterAccessValidation
}
