/*
 * Hosts the alarm-settings screen as a navigation route. It builds an AlarmSettingsViewModel in a
 * view-model store scoped to the route entry, puts the device id in the entry's saved-state
 * handle, and passes the view model's state and setters to AlarmSettingsScreen. Leaving the screen
 * happens in two ways. A finish flag in the UI state notifies the device list and navigates up
 * once. An ExitToDeviceHome action notifies the device list and returns to the root of the route's
 * top-level tab. A wait dialog follows the submitting flag, and time and sensitivity edits go
 * through platform dialogs that report back to the view model.
 */
package com.pelvivio.look_cam.ui.device.settings.alarm

import android.app.TimePickerDialog
import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.pelvivio.look_cam.navigation.AlarmSettingsRoute
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.SingleChoiceDialogRequest
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import com.pelvivio.look_cam.ui.dialog.showWithLookCamButtonColors
import java.util.Locale

/**
 * 告警设置 Compose 路由入口。
 */
@Composable
fun AlarmSettingsRouteEntry(
    route: AlarmSettingsRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val waitText = resources.getString(R.string.wait)
    // Keyed on context and the localized text, so a new context or a changed wait string creates a
    // new dialog instead of reusing the old one.
    val waitDialog = remember(context, waitText) {
        createAppWaitDialog(waitText)
    }

    // Computed once per entry token, so the device id is written into the handle when the entry
    // first appears, not on every recomposition.
    val handle = remember(route.entryToken) {
        navigationState.entryHandle(route).also {
            it["deviceId"] = route.deviceId
        }
    }

    // A new factory is built on every composition. Even when the remember below recomputes,
    // ViewModelProvider returns the instance already held in the store under the same key, so the
    // view model survives recomposition.
    val factory = AlarmSettingsViewModel.Factory(
        deviceId = route.deviceId,
        deviceRepository = ServiceLocator.deviceRepository,
        repository = ServiceLocator.alarmSettingsRepository,
        maintenanceRepository = ServiceLocator.deviceMaintenanceRepository,
        savedStateHandle = handle,
    )
    val activity = rememberMainActivity()
    val routeViewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    val viewModel = remember(routeViewModelStore, route.entryToken, factory) {
        val provider = ViewModelProvider.create(routeViewModelStore, factory)
        // Without a token, the default class key is used. With one, the token is the key, so
        // separate entries of this route in one store get separate view models.
        if (route.entryToken.isNullOrBlank()) {
            provider[AlarmSettingsViewModel::class]
        } else {
            provider[route.entryToken, AlarmSettingsViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Saveable, so after recreation a finish that was already handled does not trigger a second
    // navigate-up.
    val handledFinish = rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Records whether the wait dialog is showing, so show and dismiss are called only when the
    // submitting flag changes.
    val submittingVisible = remember(route.entryToken) { mutableStateOf(false) }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)

    // Actions are collected only while the lifecycle is at least STARTED; collection is cancelled
    // when the screen stops and restarts when it starts again.
    LaunchedEffect(lifecycleOwner, viewModel.actions) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                when (action) {
                    AlarmSettingsRouteAction.ExitToDeviceHome -> {
                        DeviceListResult.notifyChanged(
                            navigationState.graphHandle(route.topLevelTab),
                            route.deviceId,
                        )
                        navigator.selectTopLevel(
                            tab = route.topLevelTab,
                            popToRoot = true,
                        )
                    }
                }
            }
        }
    }

    // Setting handledFinish to true re-runs this effect, but the guard is then false, so the list
    // notification and onNavigateUp happen once per entry.
    LaunchedEffect(uiState.finish, handledFinish.value) {
        if (uiState.finish && !handledFinish.value) {
            handledFinish.value = true
            DeviceListResult.notifyChanged(
                navigationState.graphHandle(route.topLevelTab),
                route.deviceId,
            )
            onNavigateUp()
        }
    }

    // For example, isSubmitting going false→true shows the dialog, a repeated true does nothing,
    // and true→false dismisses it.
    LaunchedEffect(uiState.isSubmitting, waitText) {
        if (uiState.isSubmitting && !submittingVisible.value) {
            submittingVisible.value = true
            waitDialog.show(waitText)
        } else if (!uiState.isSubmitting && submittingVisible.value) {
            submittingVisible.value = false
            waitDialog.dismiss()
        }
    }

    // Dismisses the dialog when the entry leaves composition, so the dialog does not stay on
    // screen after the route is gone.
    DisposableEffect(waitDialog) {
        onDispose {
            submittingVisible.value = false
            waitDialog.dismiss()
        }
    }

    AlarmSettingsScreen(
        state = uiState,
        onNavigateUp = onNavigateUp,
        onTimeEnabledChanged = viewModel::setTimeEnabled,
        onAudioEnabledChanged = viewModel::setAudioEnabled,
        onPushEnabledChanged = viewModel::setPushEnabled,
        onOsdEnabledChanged = viewModel::setOsdEnabled,
        onIntervalSecondsChanged = viewModel::setIntervalSeconds,
        onSensitivityClick = {
            showSensitivityDialog(resources, viewModel, uiState)
        },
        onStartTimeClick = {
            showTimePicker(context, uiState.startTime, viewModel::setStartTime)
        },
        onEndTimeClick = {
            showTimePicker(context, uiState.endTime, viewModel::setEndTime)
        },
        onStartTime2Click = {
            showTimePicker(context, uiState.twoTime, viewModel::setTwoTime)
        },
        onEndTime2Click = {
            showTimePicker(context, uiState.twoEnd, viewModel::setTwoEnd)
        },
        onSaveClick = viewModel::save,
        onRetryClick = viewModel::reload,
    )
}

/**
 * The picker opens in 24-hour mode at the parsed time. The result is zero-padded with Locale.ROOT,
 * so hour 9 and minute 5 give "09:05" in ASCII digits whatever the device locale.
 */
private fun showTimePicker(context: Context, value: String, onTimeSet: (String) -> Unit) {
    val (hour, minute) = parseHourMinute(value)
    TimePickerDialog(
        context,
        { _, h, m -> onTimeSet(String.format(Locale.ROOT, "%02d:%02d", h, m)) },
        hour,
        minute,
        true,
    ).showWithLookCamButtonColors()
}

private fun showSensitivityDialog(
    resources: Resources,
    viewModel: AlarmSettingsViewModel,
    uiState: AlarmSettingsUiState,
) {
    // The list order matters: index 0 to 3 here is the value selectedIndex reads and
    // setSensitivity receives.
    val options = listOf(
        resources.getString(R.string.dev_setting_alarm_level_close),
        resources.getString(R.string.dev_setting_alarm_level_low),
        resources.getString(R.string.dev_setting_alarm_level_medium),
        resources.getString(R.string.dev_setting_alarm_level_high),
    )
    ServiceLocator.dialogService.showSingleChoice(
        SingleChoiceDialogRequest(
            title = resources.getString(R.string.dev_setting_alarm_level),
            items = options,
            selectedIndex = uiState.sensitivity.coerceIn(options.indices),
            onSelected = viewModel::setSensitivity,
        ),
    )
}

/** 解析 `HH:mm` 到时/分。 */
private fun parseHourMinute(value: String?): Pair<Int, Int> {
    // Missing or non-numeric parts become 0: "7:30" gives (7, 30), "12" gives (12, 0), and null or
    // "" gives (0, 0). Values are not range-checked, so "25:99" stays (25, 99).
    val parts = value.orEmpty().trim().split(":")
    val hour = parts.getOrNull(0)?.toIntOrNull() ?: 0
    val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0
    return hour to minute
}
