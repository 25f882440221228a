/*
 * The only navigation action alarm settings can request is exiting to device home.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

sealed interface AlarmSettingsRouteAction {
    data object ExitToDeviceHome : AlarmSettingsRouteAction
}
