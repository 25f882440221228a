package com.pelvivio.look_cam.ui.device.add

/**
 * One-shot navigation requests that the WiFi config screen sends to its route.
 */
sealed interface WifiConfigRouteAction {
    data object Exit : WifiConfigRouteAction

    data object ExitToDeviceHome : WifiConfigRouteAction

    data object CompleteSuccess : WifiConfigRouteAction
}
