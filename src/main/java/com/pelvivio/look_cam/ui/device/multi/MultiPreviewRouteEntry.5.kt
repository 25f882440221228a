/*
 * Handles the multi-preview screen's menus: a device picker for one slot, a "more" action sheet
 * for the selected slot, and navigation to that slot's device settings. Each sheet is shown from a
 * coroutine launched on the caller's scope. The user's choice is routed to the view model or to
 * the restart and fullscreen helpers. The showMoreMenu path passes the screen's per-slot job,
 * controller, view and flag arrays through to those helpers, so they share the screen's playback
 * state.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.ppcs.media.live.LivePreviewController
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore

/**
 * Builds a sheet listing the device options and assigns the chosen device to slotIndex through the
 * view model.
 */
internal fun showDevicePickerForSlot(
    resources: Resources,
    model: MultiPreviewViewModel,
    scope: CoroutineScope,
    state: State<MultiPreviewUiState>,
    slotIndex: Int,
) {
    val devices = uiStateOf(state).deviceOptions
    // With no device options, only a toast is shown and no sheet opens.
    if (devices.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.multi_preview_no_device))
        return
    }
    val currentDeviceId = model.slotDeviceId(slotIndex)
    // When the slot's device is not in the list, or the slot is empty, indexOfFirst returns -1.
    // Coercing it to 0 preselects the first entry, so -1 becomes 0.
    val currentIndex = devices.indexOfFirst { it.deviceId == currentDeviceId }.coerceAtLeast(0)
    val labels = devices.map { device ->
        formatDeviceOptionLabel(device.alias, device.deviceId)
    }
    // The devices and labels lists are captured before the sheet opens, so the selected index is
    // resolved against that snapshot even if the UI state changes while the sheet is open.
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.multi_preview_action_switch_device).asUiText()
                selectedIndex = currentIndex
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                // Each item's key is its position as a string, which keeps keys and result indices
                // aligned with the devices list.
                labels.forEachIndexed { index, label ->
                    item(index.toString(), label)
                }
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            // getOrNull ignores an index outside the snapshot. Cancel and any non-selection result
            // change nothing.
            devices.getOrNull(result.index)?.deviceId?.let { model.selectDeviceForSlot(slotIndex, it) }
        }
    }
}

/**
 * Opens the slot actions sheet and returns true as soon as the coroutine is launched, before the
 * user picks anything.
 */
internal fun showMoreMenu(
    model: MultiPreviewViewModel,
    scope: CoroutineScope,
    state: State<MultiPreviewUiState>,
    resources: Resources,
    context: Context,
    startJobs: Array<Job?>,
    speakerJobs: Array<Job?>,
    lifecycleJobs: Array<Job?>,
    controllers: Array<LivePreviewController?>,
    startedDeviceIds: Array<String?>,
    hasFirstFrame: BooleanArray,
    errorDispatched: BooleanArray,
    previewPausedForBackground: BooleanArray,
    previewResumeWatchdogJobs: Array<Job?>,
    releaseJobs: Array<Job?>,
    activity: MainActivity,
    listeningIndex: MutableState<Int?>,
    previewViews: Array<DisplayManagerView?>,
    viewStartedFlag: AtomicBoolean,
    logger: Logger,
    slotStartLimiter: Semaphore,
    renderedFrameCounts: Array<AtomicLong>,
    navigator: LookCamNavigator,
    route: MultiPreviewRoute,
): Boolean {
    // hasDevice is computed once, before the sheet opens, and decides both which items are added
    // and how result indices are read.
    val hasDevice = !model.slotDeviceId(uiStateOf(state).selectedIndex).isNullOrBlank()
    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = uiStateOf(state).title.asString(context).asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                item("switch", resources.getString(R.string.multi_preview_action_switch_device).asUiText())
                // Without a device only "switch" is listed. With one, the order is switch 0,
                // reconnect 1, fullscreen 2, remove 3, settings 4.
                if (hasDevice) {
                    item("reconnect", resources.getString(R.string.device_action_reconnect).asUiText())
                    item("fullscreen", resources.getString(R.string.multi_preview_action_fullscreen).asUiText())
                    item("remove", resources.getString(R.string.multi_preview_action_remove_device).asUiText())
                    item("settings", resources.getString(R.string.multi_preview_action_open_device_settings).asUiText())
                }
            },
        )
        if (result is ActionSheetResult.ItemSelected) {
            // Indices follow the order in which the items were added above.
            when {
                // The slot is read from the state after the sheet closes, not from when it opened.
                result.index == 0 -> showDevicePickerForSlot(
                    resources = resources,
                    model = model,
                    scope = scope,
                    state = state,
                    slotIndex = uiStateOf(state).selectedIndex,
                )
                hasDevice && result.index == 1 -> {
                    // Clamped to the four slots, so a selectedIndex of 5 becomes 3 and -1 becomes
                    // 0.
                    val targetSlot = uiStateOf(state).selectedIndex.coerceIn(0, 3)
                    val deviceId = model.slotDeviceId(targetSlot)?.trim().orEmpty()
                    // reconnectSlot runs even for a blank id, but the player restart below only
                    // happens when the slot still has a device id.
                    model.reconnectSlot(targetSlot)
                    if (deviceId.isNotBlank()) {
                        restartSlot(
                            startJobs,
                            speakerJobs,
                            lifecycleJobs,
                            controllers,
                            startedDeviceIds,
                            hasFirstFrame,
                            errorDispatched,
                            previewPausedForBackground,
                            scope,
                            previewResumeWatchdogJobs,
                            releaseJobs,
                            activity,
                            listeningIndex,
                            previewViews,
                            viewStartedFlag,
                            logger,
                            slotStartLimiter,
                            context,
                            renderedFrameCounts,
                            model,
                            targetSlot,
                            deviceId,
                        )
                    }
                }
                // Hands the selected slot to the fullscreen helper together with the per-slot
                // playback arrays it works on.
                hasDevice && result.index == 2 -> openSelectedFullscreen(
                    model,
                    resources,
                    scope,
                    state,
                    navigator,
                    route,
                    speakerJobs,
                    startJobs,
                    lifecycleJobs,
                    controllers,
                    startedDeviceIds,
                    hasFirstFrame,
                    errorDispatched,
                    releaseJobs,
                    listeningIndex,
                    previewViews,
                    activity,
                    previewResumeWatchdogJobs,
                )
                // Unlike the reconnect branch, this uses the unclamped selectedIndex.
                hasDevice && result.index == 3 -> model.clearSlot(uiStateOf(state).selectedIndex)
                hasDevice && result.index == 4 -> openSelectedDeviceSettings(model, resources, navigator, state)
                // When the slot has no device, any index other than 0 shows the no-device toast
                // instead of acting.
                !hasDevice -> ServiceLocator.toaster.show(resources.getString(R.string.multi_preview_no_device))
                else -> Unit
            }
        }
    }
    return true
}

/**
 * Navigates to the settings screen for the selected slot's device, or shows a toast when that slot
 * has no device.
 */
internal fun openSelectedDeviceSettings(
    model: MultiPreviewViewModel,
    resources: Resources,
    navigator: LookCamNavigator,
    state: State<MultiPreviewUiState>,
) {
    // A null id becomes "" and whitespace is trimmed, so both null and "  " take the toast path
    // below. The trimmed id is what gets passed to the route.
    val deviceId = model.slotDeviceId(uiStateOf(state).selectedIndex)?.trim().orEmpty()
    if (deviceId.isBlank()) {
        ServiceLocator.toaster.show(resources.getString(com.pelvivio.look_cam.R.string.multi_preview_no_device))
        return
    }
    navigator.navigate(DeviceSettingsRoute(deviceId))
}
