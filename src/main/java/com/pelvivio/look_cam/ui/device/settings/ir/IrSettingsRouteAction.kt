/*
 * Navigation actions that IrSettingsViewModel emits; ExitToDeviceHome is the sole case.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

sealed interface IrSettingsRouteAction {
    data object ExitToDeviceHome : IrSettingsRouteAction
}
