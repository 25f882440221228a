/*
 * Route entry for the add-device menu. It builds the view model from ServiceLocator and collects
 * both its state and its one-off actions. Those are wired to navigation, a wait dialog, the system
 * Wi-Fi settings and a location permission request. state.guideMode decides what back does: inside
 * a guide it cancels any hotspot connection and returns to the menu, otherwise it leaves the
 * screen. The current Wi-Fi snapshot is read when a guide opens, on each ON_RESUME and after the
 * permission request, so the guide follows the network the phone is on.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Intent
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.permission.AppPermission
import com.pelvivio.look_cam.common.network.ApNetworkDetector
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.AddDeviceRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import com.pelvivio.look_cam.navigation.WifiConfigSuccessExit
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.dialog.WaitDialogAction
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

/**
 * Add-device menu: Wi-Fi setup and AP hotspot open a guide on this screen, online and 4G open the
 * add form. Back leaves a guide first, then the screen.
 */
@Composable
fun AddDeviceMenuRouteEntry(
    route: AddDeviceMenuRoute,
    onNavigateBack: () -> Boolean,
    navigator: LookCamNavigator,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val viewModel: AddDeviceMenuViewModel = rememberRouteViewModel(
        route = route,
        factory = AddDeviceMenuViewModel.Factory(
            deviceRepository = ServiceLocator.deviceRepository,
            apDeviceProvisioningRepository = ServiceLocator.apDeviceProvisioningRepository,
            reviewPromptTracker = ServiceLocator.reviewPromptTracker,
            logger = ServiceLocator.logger,
        ),
    )
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED and
    // recomposes this entry on each new state.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val waitMessage = resources.getString(R.string.wait)
    // The wait dialog's button cancels the hotspot connection that is in progress.
    val waitDialog = remember(context, waitMessage) {
        // Remembered on context and message, so recompositions reuse one dialog, while a change in
        // either builds a new one.
        createAppWaitDialog(
            waitMessage,
            WaitDialogAction(resources.getString(R.string.global_cancel)) { viewModel.cancelApConnection() },
        )
    }

    // One handler serves both system back and the top bar's up action, so both follow the same
    // guide-first rule.
    val navigateUp: () -> Unit = {
        if (state.guideMode != null) {
            viewModel.cancelApConnection()
            viewModel.showMenu()
        } else {
            // The Boolean that onNavigateBack returns is ignored here.
            onNavigateBack()
        }
    }
    // Back is always intercepted, so every back press goes through navigateUp.
    BackHandler(onBack = navigateUp)

    LaunchedEffect(viewModel) {
        // Actions are collected for as long as this effect lives, keyed on the view model, and
        // each one is handled as it arrives.
        viewModel.actions.collect { action ->
            when (action) {
                is AddDeviceMenuAction.ShowMessage -> ServiceLocator.toaster.show(action.message.asString(context))
                is AddDeviceMenuAction.OpenWifiConfig -> navigator.navigate(
                    WifiConfigRoute(
                        deviceId = action.deviceId,
                        source = WifiConfigRouteSource.AddDeviceAp,
                        successExit = WifiConfigSuccessExit.PopToTopLevelRoot,
                    ),
                )
                is AddDeviceMenuAction.OpenLanSearch -> navigator.navigate(
                    AddDeviceLanRoute(
                        searchMode = action.mode.navValue,
                        selectionAction = AddDeviceLanSelectionAction.WifiConfig.navValue,
                    ),
                )
                is AddDeviceMenuAction.CompleteAdd -> {
                    // The device list of this tab is told about the new device id before the pop,
                    // so the change is already recorded when the list shows again.
                    DeviceListResult.notifyChanged(navigator.graphHandle(route.topLevelTab), action.deviceId)
                    navigator.popToTopLevel(route.topLevelTab)
                }
            }
        }
    }

    LaunchedEffect(state.isConnectingApDevice) {
        // Keyed on the flag, this reruns at every change: true shows the dialog with the wait
        // text, false dismisses it.
        if (state.isConnectingApDevice) waitDialog.show(waitMessage) else waitDialog.dismiss()
    }
    DisposableEffect(waitDialog) {
        // Dismissing on dispose keeps the dialog from staying on screen after this entry leaves
        // composition.
        onDispose { waitDialog.dismiss() }
    }

    // Coming back from the system Wi-Fi settings shows the network the phone joined there.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                // LegacyViewLifecycleEffect replays events up to the current state when it joins,
                // so this also runs on first entry, not only when returning from settings.
                viewModel.refreshGuideNetwork(ApNetworkDetector.currentWifiSnapshot(context))
            }
        },
    )

    // The screen itself is stateless. Online and 4G skip the guide and open AddDeviceRoute,
    // differing only in entryMode.
    AddDeviceMenuScreen(
        state = state,
        onNavigateUp = navigateUp,
        onWifiClick = {
            viewModel.showGuide(AddDeviceLanMode.Wifi)
            viewModel.refreshGuideNetwork(ApNetworkDetector.currentWifiSnapshot(context))
        },
        onOnlineClick = { navigator.navigate(AddDeviceRoute(entryMode = AddDeviceEntryMode.Online.navValue)) },
        onFourGClick = { navigator.navigate(AddDeviceRoute(entryMode = AddDeviceEntryMode.FourG.navValue)) },
        onApClick = {
            viewModel.showGuide(AddDeviceLanMode.Ap)
            viewModel.refreshGuideNetwork(ApNetworkDetector.currentWifiSnapshot(context))
        },
        onOpenWifiSettingsClick = {
            context.startActivity(Intent(Settings.ACTION_WIFI_SETTINGS))
        },
        onGuideContinueClick = {
            // The Wi-Fi name can be read only with location access; without it the view model
            // shows why the camera hotspot was not recognised.
            ServiceLocator.permissionRequester.request(activity, listOf(AppPermission.AccessFineLocation)) {
                // The snapshot is taken inside the callback, after the request finishes, so it
                // reflects any access granted during that request.
                viewModel.continueGuide(ApNetworkDetector.currentWifiSnapshot(context))
            }
        },
    )
}
