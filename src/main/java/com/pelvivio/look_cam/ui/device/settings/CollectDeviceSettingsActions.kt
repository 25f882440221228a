/*
 * Turns each action emitted by the settings view model into a call to handleAction, which gets the
 * same navigator, scope, resources, dialog colour and single-flight guards every time.
 */
package com.pelvivio.look_cam.ui.device.settings

import android.content.res.Resources

import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.common.SingleFlightAction

import kotlinx.coroutines.CoroutineScope

/**
 * Actions are handled one at a time, in the order they are emitted. The call suspends for as long
 * as collection of vm.actions runs, so it needs its own coroutine. Note that deleteConfirmAction
 * is handed on under the name unbindConfirmAction.
 */
internal suspend fun collectDeviceSettingsActions(
    vm: DeviceSettingsViewModel,
    navigator: LookCamNavigator,
    route: DeviceSettingsRoute,
    scope: CoroutineScope,
    imeiEditAction: SingleFlightAction,
    resources: Resources,
    dialogMaskColor: Int,
    deleteConfirmAction: SingleFlightAction,
    rebootConfirmAction: SingleFlightAction,
    resetConfirmAction: SingleFlightAction,
    destroyConfirmAction: SingleFlightAction,
    shouldRefreshStatusOnExit: MutableState<Boolean>,
) {
    // The device id always comes from the route. The refresh callback only ever sets the shared
    // flag to true, and nothing here clears it.
    vm.actions.collect { action ->
        handleAction(
            navigator = navigator,
            route = route,
            scope = scope,
            imeiEditAction = imeiEditAction,
            deviceId = route.deviceId,
            viewModel = vm,
            resources = resources,
            dialogMaskColor = dialogMaskColor,
            unbindConfirmAction = deleteConfirmAction,
            rebootConfirmAction = rebootConfirmAction,
            resetConfirmAction = resetConfirmAction,
            destroyConfirmAction = destroyConfirmAction,
            onRefreshDeviceListOnExit = { shouldRefreshStatusOnExit.value = true },
            action = action,
        )
    }
}
