package com.pelvivio.look_cam.ui.videos

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Initial page state: 0 is the cloud page, 1 is the SD card page.
private fun createPageState(): MutableIntState = mutableIntStateOf(0)

private fun renderChrome(
    selectedPage: MutableIntState,
    uiState: SdVideoUiState,
    cloudUiState: CloudStorageUiState
): SdVideoChromeState {
    val isSdPage = selectedPage.intValue == 1
    return SdVideoChromeState(
        selectedPage.intValue,
        isSdPage && uiState.isEditMode,
        !isSdPage || !uiState.isEditMode,
        selectedPage.intValue == 0 || (isSdPage && !uiState.isRefreshing && uiState.deviceOptions.isNotEmpty()),
        (!isSdPage || !uiState.isEditMode) && if (selectedPage.intValue == 0) {
            !cloudUiState.isLoading &&
                !cloudUiState.isRefreshing &&
                !cloudUiState.isCloudUploadToggling &&
                !cloudUiState.isCloudObsRegionSaving
        } else {
            !uiState.isLoading &&
                !uiState.isRefreshing &&
                !uiState.isEditMode
        }
    )
}

private fun handleLeftActionClick(
    cloudViewModel: CloudStorageViewModel,
    viewModel: SdVideoViewModel,
    selectedPage: MutableIntState,
    uiState: SdVideoUiState
) {
    if (selectedPage.intValue == 0) {
        cloudViewModel.openCloudHistory()
    } else if (selectedPage.intValue == 1 && !uiState.isRefreshing && uiState.deviceOptions.isNotEmpty()) {
        viewModel.onLeftActionClick()
    }
}

private fun openDownloadCenter(onEvent: (UiEvent) -> Unit) {
    onEvent(
        UiEvent.OpenDownloadCenter(
            UiEvent.TopLevelTabOwner.VIDEOS
        )
    )
}

private fun selectPage(
    cloudViewModel: CloudStorageViewModel,
    viewModel: SdVideoViewModel,
    selectedPage: MutableIntState,
    uiState: SdVideoUiState,
    index: Int
) {
    // Leaving the SD page is blocked while it is in edit mode.
    if (selectedPage.intValue == 1 && uiState.isEditMode && index == 0) {
        return
    }
    selectedPage.intValue = index
    // Only the view model of the page just shown is started, after the index has changed.
    if (index == 0) {
        cloudViewModel.onStart()
    } else {
        viewModel.onStart()
    }
}

private suspend fun validateSdSelection(
    validator: DeviceAccessValidator,
    deviceId: String?,
    useOnlineRetry: Boolean = false
): DeviceFilterAccessValidation {
    // A null, empty or whitespace-only id trims to empty and means all devices, so the validator
    // is never called for it.
    val normalizedDeviceId = deviceId?.trim().orEmpty()
    if (normalizedDeviceId.isBlank()) {
        return DeviceFilterAccessValidation.AllDevices
    }
    return if (useOnlineRetry) {
        validator.validateForOnlineRetry(normalizedDeviceId)
    } else {
        validator.validateForOnlineFilter(normalizedDeviceId)
    }
}

private fun showDeleteSelectedConfirmDialog(
    viewModel: SdVideoViewModel,
    resources: Resources,
    dialogScope: CoroutineScope
) {
    val state = viewModel.uiState.value
    // With nothing selected, a toast is shown instead of the dialog.
    if (state.selectedCount <= 0) {
        ServiceLocator.toaster.show(
            resources.getString(R.string.cloudsd_need_select_file)
        )
        return
    }

    dialogScope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.cloudsd_action_delete).asUiText()
                message = resources.getString(R.string.cloudsd_delete_selected_confirm).asUiText()
                confirm("delete", resources.getString(R.string.cloudsd_action_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        // Only an explicit confirm deletes; cancelling or dismissing does nothing.
        if (result == AlertResult.Confirmed) {
            viewModel.deleteSelectedVideos()
        }
    }
}

private suspend fun showCloudDeviceFilterDialog(
    scope: CoroutineScope,
    flight: SingleFlightAction,
    context: Context,
    resources: Resources,
    cloudViewModel: CloudStorageViewModel,
    store: SharedDeviceSelectionStore
) {
    scope.launchSingleFlight(flight) {
        when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> {
                val filtered = result.data
                if (filtered.isEmpty()) {
                    ServiceLocator.toaster.show(
                        resources.getString(R.string.global_no_device_go_video_page)
                    )
                    return@launchSingleFlight
                }

                val state = cloudViewModel.uiState.value
                val labels = filtered.map { device ->
                    formatDeviceOptionLabel(device.alias, device.deviceId)
                }
                // indexOfFirst returns -1 when the current selection is not in the loaded list, so
                // the sheet preselects the first device.
                val initialIndex = filtered.indexOfFirst { it.deviceId == state.selectedDeviceId }
                    .takeIf { it >= 0 }
                    ?: 0

                val sheetResult = ServiceLocator.dialogs.actionSheet(
                    ActionSheetSpec {
                        title = resources.getString(R.string.media_filter_select_device).asUiText()
                        selectedIndex = initialIndex
                        cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                        // Item keys are just the index as a string; the choice is read back by
                        // sheetResult.index into the same list.
                        labels.forEachIndexed { index, label ->
                            item(index.toString(), label)
                        }
                    }
                )
                if (sheetResult is ActionSheetResult.ItemSelected) {
                    // getOrNull tolerates an index outside the loaded list. A missing or blank id
                    // leaves both the view model and the shared store unchanged.
                    val selectedDeviceId = filtered.getOrNull(sheetResult.index)?.deviceId
                    if (!selectedDeviceId.isNullOrBlank()) {
                        cloudViewModel.selectDevice(selectedDeviceId)
                        store.setSelection(
                            SharedDeviceSelection.Device(selectedDeviceId),
                            SharedSelectionSource.UserVideos
                        )
                    }
                }
            }
            is AppResult.Error -> {
                ServiceLocator.toaster.show(
                    result.message.asString(context)
                )
            }
        }
    }
}
