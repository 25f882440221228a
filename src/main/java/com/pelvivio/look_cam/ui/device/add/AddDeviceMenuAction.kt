/*
 * Sealed set of actions the add-device menu emits, so an exhaustive when over it must handle every
 * case; each case carries the single value its target needs.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.common.ui.UiText

sealed interface AddDeviceMenuAction {
    data class ShowMessage(
        val message: UiText
    ) : AddDeviceMenuAction

    data class OpenWifiConfig(
        val deviceId: String
    ) : AddDeviceMenuAction

    data class OpenLanSearch(
        val mode: AddDeviceLanMode
    ) : AddDeviceMenuAction

    data class CompleteAdd(
        val deviceId: String
    ) : AddDeviceMenuAction
}
