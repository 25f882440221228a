/*
 * Hosts the device password screen for one navigation route and links it to a view model kept in
 * that route's own view model store. The view model is keyed by the route's entry token. Screen
 * input goes straight to the view model. Its UI state, UI events and one-shot actions come back
 * here. When the view model finishes, or asks to exit to device home, the entry first reports the
 * changed device to the device list result on the route's top-level tab graph, then navigates. A
 * wait dialog follows the submitting flag and is dismissed when the entry leaves composition.
 */
package com.pelvivio.look_cam.ui.device.settings.password

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.DevicePasswordRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

@Composable
fun DevicePasswordRouteEntry(
    route: DevicePasswordRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: com.pelvivio.look_cam.navigation.LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val waitDialogMessage = resources.getString(R.string.wait)
    // The dialog controller is built again only when the context or the localized wait message
    // changes.
    val waitDialogController = remember(context, waitDialogMessage) {
        createAppWaitDialog(waitDialogMessage)
    }

    val viewModel = run {
        // The handle is remembered per entry token, and the device id is written into it before
        // the factory gets it, so the view model can read it from the handle.
        val entryHandle = remember(route.entryToken) {
            navigationState.entryHandle(route).apply {
                set("deviceId", route.deviceId)
            }
        }
        val factory = DevicePasswordViewModel.Factory(
            route.deviceId,
            ServiceLocator.deviceRepository,
            ServiceLocator.devicePasswordRepository,
            entryHandle
        )
        val entryToken = route.entryToken
        val activity = rememberMainActivity()
        // The store comes from the navigator state for this route, not from the composition's
        // owner, so the view model lives as long as the route's store.
        val viewModelStore = remember(activity, route.entryToken) {
            activity.requireLookCamNavigator().state.routeViewModelStore(route)
        }
        // The factory is a new object on every recomposition, so this block runs again, but the
        // provider hands back the instance already stored under the same key. The factory is used
        // only the first time.
        remember(viewModelStore, entryToken, factory) {
            val provider = ViewModelProvider.create(viewModelStore, factory)
            // A blank entry token falls back to the default view model key
            if (!entryToken.isNullOrBlank()) {
                provider[entryToken, DevicePasswordViewModel::class]
            } else {
                provider[DevicePasswordViewModel::class]
            }
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // This flag is saveable, so a recreated screen does not notify or navigate up a second time
    // for the same entry.
    var hasHandledFinish by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // This flag is not saved, because the dialog controller is held only in memory.
    var waitDialogVisible by remember(route.entryToken) { mutableStateOf(false) }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)

    val routeAction = viewModel.actions
    LaunchedEffect(lifecycleOwner, routeAction) {
        // Actions are collected only while the lifecycle is at least STARTED. Collection is
        // cancelled on stop and starts again on start.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                when (action) {
                    DevicePasswordRouteAction.ExitToDeviceHome -> {
                        DeviceListResult.notifyChanged(
                            navigationState.graphHandle(route.topLevelTab),
                            route.deviceId
                        )
                        navigator.selectTopLevel(route.topLevelTab, true)
                    }
                }
            }
        }
    }

    LaunchedEffect(uiState.finish, hasHandledFinish) {
        // The finished state is handled once, even if the state is emitted again.
        if (uiState.finish && !hasHandledFinish) {
            hasHandledFinish = true
            DeviceListResult.notifyChanged(
                navigationState.graphHandle(route.topLevelTab),
                route.deviceId
            )
            onNavigateUp()
        }
    }

    LaunchedEffect(uiState.isSubmitting, waitDialogMessage) {
        // The flag stops the dialog from being shown twice for the same submission, and stops a
        // dismiss call when nothing was shown.
        if (uiState.isSubmitting && !waitDialogVisible) {
            waitDialogVisible = true
            waitDialogController.show(waitDialogMessage)
        } else if (!uiState.isSubmitting && waitDialogVisible) {
            waitDialogVisible = false
            waitDialogController.dismiss()
        }
    }

    DisposableEffect(waitDialogController) {
        // Dismissing on disposal keeps the dialog from staying open after the route leaves
        // composition.
        onDispose {
            waitDialogVisible = false
            waitDialogController.dismiss()
        }
    }

    DevicePasswordScreen(
        state = uiState,
        onNavigateUp = onNavigateUp,
        onOldPasswordChanged = viewModel::onOldPasswordChanged,
        onNewPasswordChanged = viewModel::onNewPasswordChanged,
        onConfirmPasswordChanged = viewModel::onConfirmPasswordChanged,
        onSubmitClick = viewModel::submit,
        onRetryClick = viewModel::reload
    )
}
