/*
 * Compose route content for the SD video list: it keeps the view model in step with the shared
 * device selection, holds back a queued download until running downloads stop, and passes screen
 * callbacks to helper functions along with the view model, a coroutine scope and resources. The
 * helpers may fill pendingDownloadAfterCancel, and the second effect empties it once
 * state.isDownloading is false.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import kotlinx.coroutines.flow.collectLatest

// Wires the SD video list screen: its state, side effects and callbacks.
@Composable
internal fun SdVideoListRouteContent(
    vm: SdVideoViewModel,
    state: SdVideoUiState,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateSelection: suspend (String?) -> DeviceFilterAccessValidation,
    validateSelectionForRetry: suspend (String?) -> DeviceFilterAccessValidation,
    onOpenDownloadCenterClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // Coroutines started by the callbacks run in this scope, so they are cancelled when this
    // content leaves composition.
    val scope = rememberCoroutineScope()
    // Video whose download waits until the running downloads have been cancelled.
    val pendingDownloadAfterCancel = remember { mutableStateOf<VideoItemUi?>(null) }

    // Keyed on the view model and the store, so changing either cancels the running collection and
    // starts a new sync.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        // The current selection is synced once before the flow is collected, and its result
        // decides whether the no-device toast appears.
        val synced = syncSharedSelection(
            vm,
            validateSelection,
            sharedDeviceSelectionStore,
            sharedDeviceSelectionStore.currentSelection()
        )
        // The block is not keyed on state, so this reads the state captured when the effect
        // started, not later updates.
        if (!synced && state.deviceOptions.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
        }
        // collectLatest cancels a sync that is still running when a newer selection arrives, so
        // only the newest selection finishes.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { selection ->
            syncSharedSelection(vm, validateSelection, sharedDeviceSelectionStore, selection)
        }
    }

    LaunchedEffect(state.isDownloading, pendingDownloadAfterCancel.value) {
        val video = pendingDownloadAfterCancel.value ?: return@LaunchedEffect
        // While downloads run, nothing happens; the effect runs again when isDownloading changes.
        if (state.isDownloading) return@LaunchedEffect
        // Cleared first so the video is downloaded once: with pending A and isDownloading false, A
        // is cleared and downloaded, and the rerun caused by the cleared key stops at the null
        // check.
        pendingDownloadAfterCancel.value = null
        vm.downloadVideo(video)
    }

    // Runs when this leaves composition or the view model changes: the old view model's SD
    // downloads are cancelled and its edit mode is left.
    DisposableEffect(vm) {
        SdVideoListDisposeEffect(vm)
    }

        // A click and a long click both go to handleItemClick, and the four-channel retry reuses
        // the refresh path.
        SdVideoListScreen(
            state = state,
            onOpenDeviceFilter = {
                showDeviceFilterDialog(vm, scope, context, resources, sharedDeviceSelectionStore)
            },
            onOpenDownloadCenterClick = onOpenDownloadCenterClick,
            onCancelAllDownload = { vm.cancelAllSdDownloads() },
            onEditClick = { vm.toggleEditMode() },
            onSelectAllClick = onSelectAllClick,
            onPlaySelectedClick = {
                playSelectedVideo(vm, resources)
            },
            onDownloadSelectedClick = {
                downloadSelectedVideo(vm, resources, scope, pendingDownloadAfterCancel)
            },
            onDeleteSelectedClick = onDeleteSelectedClick,
            onRefresh = {
                handleRefresh(
                    vm,
                    scope,
                    sharedDeviceSelectionStore,
                    validateSelectionForRetry,
                    validateSelection
                )
            },
            onLoadMore = { vm.loadMore() },
            onVideoClick = { video ->
                handleItemClick(vm, scope, resources, pendingDownloadAfterCancel, video)
            },
            onVideoLongClick = { video ->
                handleItemClick(vm, scope, resources, pendingDownloadAfterCancel, video)
            },
            onCancelDownload = { video ->
                vm.cancelDownload(video)
            },
            onRetryLoadFourChannels = {
                handleRefresh(
                    vm,
                    scope,
                    sharedDeviceSelectionStore,
                    validateSelectionForRetry,
                    validateSelection
                )
            }
        )
}
