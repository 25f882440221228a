package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageScreen
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import kotlinx.coroutines.flow.collectLatest

@Composable
private fun EmbeddedCloudStorageVideosContent(
    state: CloudStorageUiState,
    vm: CloudStorageViewModel,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    onFilterClick: () -> Unit,
) {
    val resources = LocalResources.current

    fun showCloudRegionDialog() {
        vm.openCloudRegionDialog(resources, state)
    }

    // Applies the shared device selection to the cloud view model and writes back
    // a resolved selection when it differs from the current one.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        // The current value is applied once before collecting. The effect restarts only when vm or
        // the store instance changes.
        val selection = sharedDeviceSelectionStore.currentSelection()
        val resolution = vm.applySharedSelection(selection)
        val writeBackSelection = resolution.writeBackSelection
        // An equal write-back is skipped, so applying a selection never stores the same value
        // again.
        if (writeBackSelection != null && writeBackSelection != selection) {
            sharedDeviceSelectionStore.setSelection(
                writeBackSelection,
                resolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
            )
        }
        // collectLatest cancels an unfinished apply when a newer selection arrives, so only the
        // most recent selection is resolved and written back.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { latest ->
            val latestResolution = vm.applySharedSelection(latest)
            val latestWriteBack = latestResolution.writeBackSelection
            if (latestWriteBack != null && latestWriteBack != latest) {
                sharedDeviceSelectionStore.setSelection(
                    latestWriteBack,
                    latestResolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
                )
            }
        }
    }

    // Both buy callbacks open the same vm::openCloudBuy. The two empty lambdas do nothing.
    CloudStorageScreen(
        state,
        true,
        {},
        vm::openCloudHistory,
        vm::refresh,
        { vm.openCloudServiceSettings() },
        ::showCloudRegionDialog,
        vm::openCloudBuy,
        vm::openCloudBuy,
        vm::setCloudUploadEnabled,
        vm::openCloudPlayback,
        vm::openCloudDelete,
        vm::openCloudFiles,
        vm::openDownloadedVideos,
        onFilterClick,
        {},
    )
}
