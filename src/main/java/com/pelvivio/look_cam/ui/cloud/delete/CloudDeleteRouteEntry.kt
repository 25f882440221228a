/*
 * Shows the cloud-recording delete screen for one device and wires its date, time and delete
 * actions to a CloudDeleteViewModel. The view model lives in a per-route store from the activity's
 * navigator and gets a saved-state handle seeded with the device id. Pickers read the current
 * UI-state strings and write the chosen values back through the view model's setters. Each delete
 * button first shows a suspending confirmation dialog, run through its own SingleFlightAction, and
 * only calls the view model once the user confirms.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudDeleteRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.showWithLookCamButtonColors
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

@Composable
fun CloudDeleteRouteEntry(route: CloudDeleteRoute, state: LookCamNavigationState, onNavigateUp: () -> Unit, onUiEvent: (UiEvent) -> Unit) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val scope = rememberCoroutineScope()
    val deleteRangeDialogAction = remember { SingleFlightAction() }
    val deleteAllDialogAction = remember { SingleFlightAction() }
    // Keyed on the entry token, so the handle is fetched and seeded with deviceId once per route
    // entry, before the factory hands it to the view model.
    val entryHandle = remember(route.entryToken) {
        state.entryHandle(route).apply { set("deviceId", route.deviceId) }
    }
    val routeKey = route.entryToken
    // A new factory is built on every composition, but ViewModelProvider returns the instance
    // already held in the store for a key, so the factory only matters the first time that key is
    // requested.
    val factory = CloudDeleteViewModel.Factory(
        deviceId = route.deviceId,
        cloudRepository = ServiceLocator.cloudRepository,
        savedStateHandle = entryHandle,
        cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore
    )
    val activity = rememberMainActivity()
    // The store comes from the navigator state for this route, so the view model's lifetime
    // follows the route entry rather than this composable.
    val routeViewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // One view model per route entry; falls back to the default key when the entry token is blank.
    val viewModel = remember(routeViewModelStore, routeKey, factory) {
        val provider = ViewModelProvider.create(routeViewModelStore, factory)
        if (routeKey.isNullOrBlank()) {
            provider[CloudDeleteViewModel::class]
        } else {
            provider[routeKey, CloudDeleteViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    // From here on, state shadows the navigation-state parameter and means the current UI state.
    val state = uiState
    fun showDatePicker(currentDate: String, onDateSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        // Reads a yyyy-MM-dd prefix by fixed offsets; a month substring of 03 becomes
        // Calendar.MONTH 2 because Calendar months are zero-based. A string shorter than 10
        // characters keeps today's date, and a parse failure is swallowed, though fields set
        // before it stay set.
        runCatching {
            if (currentDate.length >= 10) {
                calendar.set(Calendar.YEAR, currentDate.substring(0, 4).toInt())
                calendar.set(Calendar.MONTH, currentDate.substring(5, 7).toInt() - 1)
                calendar.set(Calendar.DAY_OF_MONTH, currentDate.substring(8, 10).toInt())
            }
        }
        DatePickerDialog(
            context,
            { _, year, month, day ->
                onDateSelected(String.format(Locale.ROOT, "%04d-%02d-%02d", year, month + 1, day))
            },
            calendar.get(Calendar.YEAR),
            calendar.get(Calendar.MONTH),
            calendar.get(Calendar.DAY_OF_MONTH)
        ).showWithLookCamButtonColors()
    }

    fun showTimePicker(currentTime: String, onTimeSelected: (String) -> Unit) {
        val calendar = Calendar.getInstance()
        // Only the HH:mm prefix is read; any seconds in the current value are ignored.
        runCatching {
            if (currentTime.length >= 5) {
                calendar.set(Calendar.HOUR_OF_DAY, currentTime.substring(0, 2).toInt())
                calendar.set(Calendar.MINUTE, currentTime.substring(3, 5).toInt())
            }
        }
        TimePickerDialog(
            context,
            { _, hour, minute ->
                onTimeSelected(String.format(Locale.ROOT, "%02d:%02d:00", hour, minute))
            },
            calendar.get(Calendar.HOUR_OF_DAY),
            calendar.get(Calendar.MINUTE),
            true
        ).showWithLookCamButtonColors()
    }

    // Suspends until the dialog closes; only AlertResult.Confirmed gives true, so a cancel or any
    // other result skips the delete.
    suspend fun confirmDelete(message: String): Boolean {
        return ServiceLocator.dialogs.alert(
            spec = AlertSpec {
                title = resources.getString(R.string.global_tip).asUiText()
                this.message = message.asUiText()
                confirm(
                    "confirm",
                    resources.getString(R.string.global_delete)
                )
                cancel(
                    "cancel",
                    resources.getString(R.string.global_cancel)
                )
            }
        ) == AlertResult.Confirmed
    }

    fun showDeleteRangeConfirm() {
        // Range and delete-all each have their own action object, so the two confirmations are
        // guarded separately.
        scope.launchSingleFlight(deleteRangeDialogAction) {
            if (confirmDelete(resources.getString(R.string.cloud_delete_custom_confirm))) {
                viewModel.deleteRange()
            }
        }
    }

    fun showDeleteAllConfirm() {
        scope.launchSingleFlight(deleteAllDialogAction) {
            if (confirmDelete(resources.getString(R.string.cloud_delete_all_confirm))) {
                viewModel.deleteAll()
            }
        }
    }
    // Both actions are released when the screen leaves composition.
    DisposableEffect(deleteRangeDialogAction, deleteAllDialogAction) {
        onDispose {
            deleteRangeDialogAction.release()
            deleteAllDialogAction.release()
        }
    }

    CloudDeleteScreen(
        state = state,
        onNavigateUp = onNavigateUp,
        onBeginDateClick = { showDatePicker(uiState.beginDate, viewModel::setBeginDate) },
        onBeginTimeClick = { showTimePicker(uiState.beginTime, viewModel::setBeginTime) },
        onEndDateClick = { showDatePicker(uiState.endDate, viewModel::setEndDate) },
        onEndTimeClick = { showTimePicker(uiState.endTime, viewModel::setEndTime) },
        onDeleteRangeClick = ::showDeleteRangeConfirm,
        onDeleteAllClick = ::showDeleteAllConfirm
    )
}
