/*
 * Hosts the LAN add-device screen for one navigation entry. It builds an AddDeviceLanViewModel in
 * a ViewModel store taken from the navigator state for this route. The ViewModel refreshes when
 * the entry appears and stops scanning when the entry leaves composition. A tap on a scanned
 * device depends on the route's selection action: AddOnly adds the device through the ViewModel,
 * and WifiConfig makes sure the device exists and then opens Wi-Fi setup. Each added device is
 * reported to the device list of the route's top-level tab. When finishAfterAction is set, an
 * AddOnly flow then returns to that tab's root.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceLanRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import com.pelvivio.look_cam.navigation.WifiConfigSuccessExit
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AddDeviceLanRouteEntry(
    route: AddDeviceLanRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    // Keyed on the raw nav value, so the action is parsed again only when that value changes.
    val selectionAction = remember(route.selectionAction) {
        AddDeviceLanSelectionAction.fromNavValue(route.selectionAction)
    }
    val entryToken = route.entryToken
    // A new factory is built on every recomposition, but ViewModelProvider returns the stored
    // instance for an existing key. The factory therefore only matters the first time a key is
    // created.
    val factory = AddDeviceLanViewModel.Factory(
        repository = ServiceLocator.lanSearchRepository,
        deviceRepository = ServiceLocator.deviceRepository,
        reviewPromptTracker = ServiceLocator.reviewPromptTracker,
        logger = ServiceLocator.logger,
    )
    val activity = rememberMainActivity()
    // The store comes from the navigator's state rather than from the composable's own owner. It
    // is fetched again only when the activity or the entry token changes.
    val routeViewModelStore = remember(activity, entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(routeViewModelStore, entryToken, factory) {
        val provider = ViewModelProvider.create(routeViewModelStore, factory)
        // A non-blank entry token keys the ViewModel to this route entry.
        if (entryToken.isNullOrBlank()) {
            // A null or blank token falls back to the default class key. All such entries in the
            // same store therefore share one ViewModel.
            provider[AddDeviceLanViewModel::class]
        } else {
            provider[entryToken, AddDeviceLanViewModel::class]
        }
    }
    val uiState = viewModel.uiState.collectAsStateWithLifecycle()
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)
    // Runs once per entry token instead of on every recomposition.
    LaunchedEffect(entryToken) {
        viewModel.refresh()
    }
    // The effect is disposed when the token or ViewModel changes, as well as on leaving
    // composition. This stops the previous ViewModel's scan before a new effect starts.
    DisposableEffect(entryToken, viewModel) {
        onDispose {
            viewModel.stopScanning(reason = "route.dispose")
        }
    }
    // Collection lasts as long as the effect. Changing the ViewModel, the action or the finish
    // flag restarts it with fresh values.
    LaunchedEffect(viewModel, selectionAction, route.finishAfterAction) {
        viewModel.deviceAdded.collect { deviceId ->
            DeviceListResult.notifyChanged(
                navigationState.graphHandle(route.topLevelTab),
                deviceId,
            )
            // Only this combination leaves the screen; in every other case the user stays on the
            // list.
            if (selectionAction == AddDeviceLanSelectionAction.AddOnly && route.finishAfterAction) {
                navigator.selectTopLevel(route.topLevelTab, popToRoot = true)
            }
        }
    }
    AddDeviceLanScreen(
        state = uiState.value,
        onNavigateUp = onNavigateUp,
        onRefresh = viewModel::refresh,
        onDeviceClick = { item ->
            when {
                // Devices that are already added are checked first, so AddOnly never adds a device
                // twice. WifiConfig still goes on to setup, and any other action shows a toast
                // naming the device.
                item.isAdded -> {
                    if (selectionAction == AddDeviceLanSelectionAction.WifiConfig) {
                        openWifiConfigForLanDevice(
                            scope = scope,
                            context = context,
                            navigator = navigator,
                            deviceId = item.deviceId,
                        )
                    } else {
                        ServiceLocator.toaster.show(
                            resources.getString(
                                R.string.device_add_lan_exist_named,
                                item.deviceId,
                            ),
                        )
                    }
                }

                selectionAction == AddDeviceLanSelectionAction.AddOnly -> {
                    viewModel.addDevice(item.deviceId)
                }

                // An action that matches no branch makes the tap do nothing.
                selectionAction == AddDeviceLanSelectionAction.WifiConfig -> {
                    openWifiConfigForLanDevice(
                        scope = scope,
                        context = context,
                        navigator = navigator,
                        deviceId = item.deviceId,
                    )
                }
            }
        },
    )
}

/**
 * Opens Wi-Fi setup tagged as coming from the LAN add flow. A successful setup pops back to the
 * top-level root instead of returning here.
 */
private fun launchWifiConfig(
    navigator: LookCamNavigator,
    deviceId: String,
) {
    navigator.navigate(
        WifiConfigRoute(
            deviceId = deviceId,
            source = WifiConfigRouteSource.AddDeviceLan,
            successExit = WifiConfigSuccessExit.PopToTopLevelRoot,
        ),
    )
}

private fun openWifiConfigForLanDevice(
    scope: CoroutineScope,
    context: Context,
    navigator: LookCamNavigator,
    deviceId: String,
) {
    // The ID is trimmed before use, and an ID that is blank after trimming leaves without any
    // coroutine or navigation.
    val normalizedId = deviceId.trim()
    if (normalizedId.isBlank()) {
        return
    }
    // The scope comes from rememberCoroutineScope, so the check is cancelled if the screen leaves
    // composition.
    scope.launch {
        when (val result = ensureDeviceExists(context = context, deviceId = normalizedId)) {
            is DeviceEnsureResult.Error -> ServiceLocator.toaster.show(result.message)
            // A newly added device and one that already exists both continue to Wi-Fi setup with
            // the trimmed ID. An error only shows its message and stays on this screen.
            DeviceEnsureResult.Added,
            DeviceEnsureResult.AlreadyExists,
            -> launchWifiConfig(navigator = navigator, deviceId = normalizedId)
        }
    }
}
