package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Device filter dialog and small helpers that forward state reads, state writes,
// effect disposal and the video item click.

// Loads the devices, lets the user pick one and stores it as the shared selection.
private fun showDeviceFilterDialog(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    context: Context,
    resources: Resources,
    store: SharedDeviceSelectionStore,
) {
    // The filter is not offered while the list is in edit mode.
    if (model.uiState.value.isEditMode) return
    scope.launch {
        val devices = when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> {
                // A load error is toasted and no sheet is shown.
                ServiceLocator.toaster.show(result.message.asString(context))
                return@launch
            }
        }
        // An empty device list gets a toast rather than an empty sheet.
        if (devices.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launch
        }
        val labels = devices.map { device -> formatDeviceOptionLabel(device.alias, device.deviceId) }
        // Falls back to the first device when the current selection is null or no longer in the
        // list, e.g. selected "b" with devices [a, c] gives index 0.
        val initialIndex = devices
            .indexOfFirst { device -> device.deviceId == model.uiState.value.selectedDeviceId }
            .takeIf { it >= 0 } ?: 0
        val spec = ActionSheetSpec {
            title = resources.getString(R.string.media_filter_select_device).asUiText()
            selectedIndex = initialIndex
            cancelLabel = resources.getString(R.string.global_cancel).asUiText()
            // Item keys are list positions, so result.index maps straight back into devices.
            labels.forEachIndexed { index, label ->
                item(index.toString(), label)
            }
        }
        val result = ServiceLocator.dialogs.actionSheet(spec)
        if (result is ActionSheetResult.ItemSelected) {
            // getOrNull drops an index outside the list, and a blank id is never stored, so a bad
            // pick leaves the shared selection unchanged.
            val deviceId = devices.getOrNull(result.index)?.deviceId
            if (!deviceId.isNullOrBlank()) {
                store.setSelection(SharedDeviceSelection.Device(deviceId), SharedSelectionSource.UserVideos)
            }
        }
    }
}

// A long press starts the multi-selection; otherwise the action dialog is shown.
internal fun onVideoItemClick(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    state: MutableState<VideoItemUi?>,
    item: VideoItemUi,
) {
    // A false return means startSelection did not take the click, so the action dialog handles it
    // instead.
    if (!model.startSelection(item)) {
        showVideoActionDialog(model, scope, resources, state, item)
    }
}

internal fun onSelectionRetry(
    scope: CoroutineScope,
    store: SharedDeviceSelectionStore,
    requireDeviceSelection: suspend (String?) -> Boolean,
    model: SdVideoViewModel,
    onValidated: suspend (String) -> Unit,
) {
    retryCurrentSelectionWithValidation(scope, store, requireDeviceSelection, model, onValidated, false)
}

private fun cloudStorageValue(state: State<CloudStorageUiState>): CloudStorageUiState = state.value

private fun sdVideoUiStateValue(state: State<SdVideoUiState>): SdVideoUiState = state.value

internal fun updateIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

internal fun DisposableEffectScope.routeEntryEffect(
    model: SdVideoViewModel,
    function: (SdVideoViewModel) -> Unit,
    action: SingleFlightAction,
): DisposableEffectResult = onDispose {
    // The pending action is cancelled before the callback runs on the model.
    action.cancel()
    function(model)
}

private fun setVideoItemState(state: MutableState<VideoItemUi?>, ui: VideoItemUi?) {
    state.value = ui
}

/**
 * The model is released when this effect leaves composition.
 */
internal fun DisposableEffectScope.listEffect(model: SdVideoViewModel): DisposableEffectResult = onDispose {
    model.release()
}
