/*
 * Connects the device detail route to its view model and screen. It seeds a per-entry saved-state
 * handle with the route's deviceId, gets the view model from a route-scoped store, and collects
 * its state and one-off events. When the state reports finish, it notifies the list graph once and
 * then navigates up.
 */
package com.pelvivio.look_cam.ui.device.detail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity

@Composable
fun DeviceDetailRouteEntry(
    route: DeviceDetailRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val resources = LocalResources.current
    // Remembered per entryToken, so deviceId is written into the handle once for each navigation
    // entry.
    val handle = remember(route.entryToken) {
        navigationState
            .entryHandle(route)
            .apply {
                set("deviceId", route.deviceId)
            }
    }
    val factory = DeviceDetailViewModel.Factory(route.deviceId, ServiceLocator.deviceRepository, handle)
    val activity = rememberMainActivity()
    val routeOwner = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(routeOwner, route.entryToken, factory) {
        // The provider returns any instance already stored under the same key, so the factory is
        // used only on first creation.
        val provider = ViewModelProvider.create(routeOwner, factory)
        // A null or blank token falls back to the default class key, so such entries share one
        // view model; otherwise each token gets its own instance.
        if (route.entryToken.isNullOrBlank()) {
            provider[DeviceDetailViewModel::class]
        } else {
            provider[route.entryToken, DeviceDetailViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // 保存完成后通知列表页刷新新旧两个 deviceId。
    // handledFinish 保证 finish→通知→onNavigateUp 整段只执行一次,
    // 避免状态重放时重复通知或二次返回。
    var handledFinish by rememberSaveable(route.entryToken) { mutableStateOf(false) }

    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)

    LaunchedEffect(uiState.finish, uiState.deviceId, handledFinish) {
        if (uiState.finish && !handledFinish) {
            // The flag is set before notifying, so when the effect restarts because of this key
            // change it skips the block.
            handledFinish = true
            // If the device was loaded as A and saved as B, the list is told about both A and B.
            DeviceListResult.notifyChanged(
                navigationState.graphHandle(route.topLevelTab),
                listOf(route.deviceId, uiState.deviceId),
            )
            onNavigateUp()
        }
    }

    DeviceDetailScreen(
        uiState = uiState,
        onNavigateUp = onNavigateUp,
        onAliasChanged = viewModel::onAliasChanged,
        onDeviceIdChanged = viewModel::onDeviceIdChanged,
        onPasswordChanged = viewModel::onPasswordChanged,
        onSaveClick = viewModel::save,
        onRetryLoad = viewModel::reload,
    )
}
