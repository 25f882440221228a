package com.pelvivio.look_cam.ui.device.settings.alarm

/**
 * Sealed, so an exhaustive when over route actions must handle every case.
 */
internal sealed interface AlarmSettingsRouteAction {
    data object ExitToDeviceHome : AlarmSettingsRouteAction
}
