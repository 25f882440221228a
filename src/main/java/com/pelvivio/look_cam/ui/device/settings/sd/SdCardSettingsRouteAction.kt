/*
 * Navigation requests that the SD card settings view model sends to its screen.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

sealed interface SdCardSettingsRouteAction {
    data object ExitToDeviceHome : SdCardSettingsRouteAction
}
