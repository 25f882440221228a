/*
 * Connects the SD card settings route to its view model and screen. The view model is kept in a
 * store tied to this route's navigation entry, and the screen is drawn from its state. While the
 * screen is started, each exit action sends a device-list change notice to the top-level tab's
 * graph and then switches to that tab; ui events are passed to onUiEvent. A wait dialog follows
 * the view model's formatting flag, and formatting starts only after the user confirms an alert.
 */
package com.pelvivio.look_cam.ui.device.settings.sd

import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.SdCardSettingsRoute
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SdCardSettingsRouteEntry(
    route: SdCardSettingsRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val waitText = resources.getString(R.string.wait)
    // The dialog is rebuilt only when the context or wait text changes, so recompositions reuse
    // the same instance.
    val waitDialog = remember(context, waitText) {
        createAppWaitDialog(waitText)
    }
    val scope = rememberCoroutineScope()
    // Keyed on entryToken so each navigation entry gets its own handle; deviceId is written into
    // it so the view model's saved state carries the device id.
    val handle = remember(route.entryToken) {
        navigationState.entryHandle(route).apply {
            this["deviceId"] = route.deviceId
        }
    }
    val factory = SdCardSettingsViewModel.Factory(
        deviceId = route.deviceId,
        deviceRepository = ServiceLocator.deviceRepository,
        repository = ServiceLocator.sdCardSettingsRepository,
        savedStateHandle = handle,
    )
    val activity = rememberMainActivity()
    // The store comes from the navigator's state for this route, so the view model lives as long
    // as that store rather than this composable.
    val ownerStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // The store keeps view models, so a repeated lookup with the same key returns the existing
    // instance; a null or blank entryToken falls back to the class's default key.
    val viewModel: SdCardSettingsViewModel = remember(ownerStore, route.entryToken, factory) {
        val provider = ViewModelProvider.create(ownerStore, factory)
        if (route.entryToken.isNullOrBlank()) {
            provider[SdCardSettingsViewModel::class]
        } else {
            provider[route.entryToken, SdCardSettingsViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Tracks whether the wait dialog is currently shown for a running format.
    var formatWaitVisible by remember(route.entryToken) { mutableStateOf(false) }
    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)
    LaunchedEffect(lifecycleOwner, viewModel.actions) {
        // Actions are collected only while the lifecycle is at least STARTED; collection is
        // cancelled on stop and restarted on the next start.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                when (action) {
                    SdCardSettingsRouteAction.ExitToDeviceHome -> {
                        // The change notice goes to the tab's graph handle before switching tabs,
                        // so the device list there can see which device changed.
                        DeviceListResult.notifyChanged(
                            navigationState.graphHandle(route.topLevelTab),
                            route.deviceId,
                        )
                        navigator.selectTopLevel(route.topLevelTab, true)
                    }
                }
            }
        }
    }
    // formatWaitVisible stops the dialog being shown twice or dismissed when it was never shown:
    // isFormatting going true shows it once, and going false later dismisses it.
    LaunchedEffect(uiState.isFormatting, waitText) {
        if (uiState.isFormatting && !formatWaitVisible) {
            formatWaitVisible = true
            waitDialog.show(waitText)
        } else if (!uiState.isFormatting && formatWaitVisible) {
            formatWaitVisible = false
            waitDialog.dismiss()
        }
    }
    // When this leaves composition or the dialog instance changes, the dialog is dismissed and the
    // flag reset so it cannot outlive the screen.
    DisposableEffect(waitDialog) {
        onDispose {
            formatWaitVisible = false
            waitDialog.dismiss()
        }
    }
    SdCardSettingsScreen(
        state = uiState,
        onNavigateUp = onNavigateUp,
        onAutoRecordChanged = viewModel::onOpenResChanged,
        onAlarmRecordChanged = viewModel::onAlarmResChanged,
        onLoopRecordChanged = viewModel::onLoopResChanged,
        onAudioRecordChanged = viewModel::onAudioChanged,
        onVideoResChanged = viewModel::onVideoResChanged,
        onVideoCycleChanged = viewModel::onVideoCycleChanged,
        onSaveClick = viewModel::save,
        onFormatClick = { showFormatConfirm(scope, viewModel, resources) },
        onRetryClick = viewModel::reload,
    )
}

private fun showFormatConfirm(
    scope: CoroutineScope,
    viewModel: SdCardSettingsViewModel,
    resources: Resources,
) {
    // The alert suspends, so it runs in the composition's scope instead of the click handler; it
    // is cancelled if the screen leaves composition.
    scope.launch {
        if (confirmFormat(resources)) {
            viewModel.format()
        }
    }
}

private suspend fun confirmFormat(resources: Resources): Boolean {
    val result = ServiceLocator.dialogs.alert(
        spec = AlertSpec {
            title = resources.getString(R.string.global_tip).asUiText()
            message = resources.getString(R.string.dev_setting_sd_format_tip).asUiText()
            confirm("confirm", resources.getString(R.string.global_format))
            cancel("cancel", resources.getString(R.string.global_cancel))
        },
    )
    // Only an explicit confirmation counts; a cancel or any other result returns false and format
    // is not called.
    return result == AlertResult.Confirmed
}
