/*
 * Turns WiFi configuration actions into navigation: a plain back, a return to the top-level tab
 * root, or the success exit that the route chooses. The home and success paths both request a
 * device status refresh before they move.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigSuccessExit

internal suspend fun collectWifiConfigRouteActions(
    vm: WifiConfigViewModel,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    route: WifiConfigRoute,
    navigationState: LookCamNavigationState,
) {
    // Suspends for as long as the actions flow runs, so navigation is handled only while the
    // caller's coroutine stays active.
    vm.actions.collect { action ->
        when (action) {
            WifiConfigRouteAction.NavigateUp -> onNavigateUp()
            WifiConfigRouteAction.ReturnToDeviceHome -> {
                notifyDeviceStatusRefresh(
                    state = navigationState,
                    route = route,
                )
                navigator.selectTopLevel(route.topLevelTab, popToRoot = true)
            }

            WifiConfigRouteAction.CompleteSuccess -> completeWifiConfigSuccess(onNavigateUp, navigator, route, navigationState)
        }
    }
}

internal fun completeWifiConfigSuccess(
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    route: WifiConfigRoute,
    navigationState: LookCamNavigationState,
) {
    notifyDeviceStatusRefresh(
        state = navigationState,
        route = route,
    )
    // PopBack leaves one screen through onNavigateUp. PopToTopLevelRoot switches to the route's
    // tab and clears its back stack.
    when (route.successExit) {
        WifiConfigSuccessExit.PopBack -> onNavigateUp()
        WifiConfigSuccessExit.PopToTopLevelRoot -> {
            navigator.selectTopLevel(route.topLevelTab, popToRoot = true)
        }
    }
}
