/*
 * Hosts the IR settings screen for one device route: it gets or creates a view model from the
 * route's own view model store, renders the screen from its state, and turns user taps into view
 * model calls. Time pickers pass their choice back as "HH:mm" strings. The state drives the wait
 * dialog, and its finish flag triggers navigation up. A separate actions stream can exit to the
 * device home instead. Both exits first report the device as changed on the tab's graph handle,
 * then navigate.
 */
package com.pelvivio.look_cam.ui.device.settings.ir

import android.app.TimePickerDialog
import android.content.Context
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
import com.pelvivio.look_cam.navigation.IrSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog
import com.pelvivio.look_cam.ui.dialog.showWithLookCamButtonColors
import java.util.Locale

@Composable
fun IrSettingsRouteEntry(
    route: IrSettingsRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val waitMessage = resources.getString(R.string.wait)
    // The dialog is rebuilt only when the context or wait text changes; the DisposableEffect keyed
    // on it dismisses the old instance.
    val waitDialog = remember(context, waitMessage) {
        createAppWaitDialog(waitMessage)
    }
    // Keyed on the entry token, so deviceId is written into the handle once per navigation entry,
    // before the factory receives it.
    val entryHandle = remember(route.entryToken) {
        navigationState.entryHandle(route).also { handle ->
            handle["deviceId"] = route.deviceId
        }
    }
    // The factory only matters when the view model is first created; after that the provider
    // returns the instance already in the store for the same key.
    val viewModelFactory = IrSettingsViewModel.Factory(
        route.deviceId,
        ServiceLocator.deviceRepository,
        ServiceLocator.irSettingsRepository,
        entryHandle,
    )
    val mainActivity = rememberMainActivity()
    // The store belongs to the navigator's route state, so the view model lives with the route
    // entry rather than with this composable.
    val viewModelStore = remember(mainActivity, route.entryToken) {
        mainActivity.requireLookCamNavigator()
            .state
            .routeViewModelStore(route)
    }
    // The entry token keys the view model when present, otherwise the default key is used.
    val viewModel = remember(viewModelStore, route.entryToken, viewModelFactory) {
        // Two entries of the same route with tokens "a" and "b" get separate view models; a blank
        // token "" falls back to the shared class key.
        ViewModelProvider.create(viewModelStore, viewModelFactory).run {
            route.entryToken
                .takeIf { token -> token.isNotBlank() }
                ?.let { routeToken -> this[routeToken, IrSettingsViewModel::class] }
                ?: this[IrSettingsViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Saveable, so a restored screen whose state still says finish does not navigate up a second
    // time.
    var finishHandled by rememberSaveable(route.entryToken) { mutableStateOf(false) }
    // Mirrors whether the dialog is showing, so show and dismiss run only on transitions.
    var lastIsSubmitting by remember(route.entryToken) { mutableStateOf(false) }

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)

    LaunchedEffect(lifecycleOwner, viewModel.actions) {
        // Collection stops when the lifecycle drops below STARTED and starts again when it
        // returns.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                when (action) {
                    IrSettingsRouteAction.ExitToDeviceHome -> {
                        DeviceListResult.notifyChanged(
                            navigationState.graphHandle(route.topLevelTab),
                            route.deviceId,
                        )
                        // Pops the tab back to its root, the device home.
                        navigator.selectTopLevel(route.topLevelTab, popToRoot = true)
                    }
                }
            }
        }
    }

    // Setting finishHandled restarts this effect, but the guard makes that second run do nothing.
    LaunchedEffect(uiState.finish, finishHandled) {
        if (uiState.finish && !finishHandled) {
            finishHandled = true
            DeviceListResult.notifyChanged(
                navigationState.graphHandle(route.topLevelTab),
                route.deviceId,
            )
            onNavigateUp()
        }
    }

    // Example: isSubmitting going false to true shows the dialog, true to true does nothing, and
    // true to false dismisses it.
    LaunchedEffect(uiState.isSubmitting, waitMessage) {
        when {
            uiState.isSubmitting && !lastIsSubmitting -> {
                lastIsSubmitting = true
                waitDialog.show(waitMessage)
            }
            !uiState.isSubmitting && lastIsSubmitting -> {
                lastIsSubmitting = false
                waitDialog.dismiss()
            }
        }
    }

    DisposableEffect(waitDialog) {
        // Resetting the flag lets a later submit show a new dialog after this one is torn down.
        onDispose {
            lastIsSubmitting = false
            waitDialog.dismiss()
        }
    }

    IrSettingsScreen(
        state = uiState,
        onNavigateUp = onNavigateUp,
        onManualClick = viewModel::setManualMode,
        onTimerClick = viewModel::setTimerMode,
        onStartTimeClick = {
            context.showTimePicker(
                currentTime = uiState.startTime,
                onTimeSet = viewModel::setStartTime,
            )
        },
        onEndTimeClick = {
            context.showTimePicker(
                currentTime = uiState.endTime,
                onTimeSet = viewModel::setEndTime,
            )
        },
        onStartTime2Click = {
            context.showTimePicker(
                currentTime = uiState.twoTime,
                onTimeSet = viewModel::setTwoTime,
            )
        },
        onEndTime2Click = {
            context.showTimePicker(
                currentTime = uiState.twoEnd,
                onTimeSet = viewModel::setTwoEnd,
            )
        },
        onSaveClick = viewModel::save,
        onRetryClick = viewModel::reload,
    )
}

/**
 * Opens a 24-hour picker at the current value. A pick of 7 and 5 yields "07:05"; Locale.ROOT keeps
 * the digits ASCII whatever the device locale.
 */
private fun Context.showTimePicker(
    currentTime: String?,
    onTimeSet: (String) -> Unit,
) {
    val (hour, minute) = parseHourMinute(currentTime)
    TimePickerDialog(
        this,
        { _, pickedHour, pickedMinute ->
            onTimeSet(String.format(Locale.ROOT, "%02d:%02d", pickedHour, pickedMinute))
        },
        hour,
        minute,
        true,
    ).showWithLookCamButtonColors()
}

/**
 * Example: " 8:30 " gives (8, 30), "9" gives (9, 0), and null or "ab" give (0, 0). Values are not
 * range-checked, so "25:70" reaches the picker as (25, 70).
 */
private fun parseHourMinute(value: String?): Pair<Int, Int> {
    val parts = value
        ?.trim()
        ?.split(":")
        .orEmpty()
    return (parts.getOrNull(0)?.toIntOrNull() ?: 0) to
        (parts.getOrNull(1)?.toIntOrNull() ?: 0)
}
