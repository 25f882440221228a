/*
 * Result of checking edit access: either Allowed, which carries the device detail, or Blocked,
 * which carries a message to show.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceDetail

sealed interface DeviceEditAccessValidation {
    data class Allowed(val detail: DeviceDetail) : DeviceEditAccessValidation
    data class Blocked(val message: UiText) : DeviceEditAccessValidation
}
