/*
 * Sealed set of route actions; its only member, ExitToDeviceHome, carries no data.
 */
package com.pelvivio.look_cam.ui.device.settings.password

sealed interface DevicePasswordRouteAction {
    data object ExitToDeviceHome : DevicePasswordRouteAction
}
