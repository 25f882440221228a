/*
 * Navigation requests that the WiFi configuration view model emits for its route to carry out.
 */
package com.pelvivio.look_cam.ui.device.add

sealed interface WifiConfigRouteAction {
    data object NavigateUp : WifiConfigRouteAction

    data object ReturnToDeviceHome : WifiConfigRouteAction

    data object CompleteSuccess : WifiConfigRouteAction
}
