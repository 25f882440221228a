/*
 * Renders the album screen from a single PhotosUiState. The screen stacks a top bar, a device
 * filter row, a list area with refresh, loading and error overlays, and an edit action bar while
 * edit mode is on. The composable keeps no state of its own: it works out a few flags from the
 * state once at the top, those flags decide what each child shows, and every user action goes out
 * through the callbacks. Horizontal swipes switch between photo and video mode through
 * handleModeSwipe, and a pull to refresh goes through refreshIfNeeded.
 */
package com.pelvivio.look_cam.ui.photos

import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.HorizontalSwipeDirection
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.DefaultHorizontalSwipeSwitchThreshold
import com.pelvivio.look_cam.ui.common.horizontalSwipeSwitch
import com.pelvivio.look_cam.ui.compose.component.EditBottomActionBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty

private const val LOAD_MORE_THRESHOLD = 6

/**
 * Holds at most 512 string pairs. The anonymous subclass leaves sizeOf unchanged, so each entry
 * counts as one and the least recently used entry is evicted beyond that.
 */
private val videoDurationCache = object : LruCache<String, String>(512) {}

@Composable
fun PhotosScreen(
    state: PhotosUiState,
    onSwitchViewClick: () -> Unit,
    onModeClick: (AlbumMode) -> Unit,
    onDownloadCenterClick: () -> Unit,
    onFilterClick: () -> Unit,
    onClearFilterClick: () -> Unit,
    onEditClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onExportClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val hasNoDevices = state.deviceOptions.isEmpty()
    // True only when no device options exist and nothing is loading, refreshing or failing, so the
    // placeholder is not shown in the middle of a fetch.
    val isInitialEmptyState = hasNoDevices && !state.isLoading && !state.isRefreshing && !state.isError
    // This is the quiet state with at least one device but zero items, for example a filtered
    // device with no media.
    val isAllDevicesEmpty = !hasNoDevices && !state.isLoading && !state.isRefreshing && !state.isError && state.items.isEmpty()
    // Either empty state makes the list box fill the whole area, while the grid gets only the full
    // width.
    val shouldContentFillMax = isInitialEmptyState || isAllDevicesEmpty
    val density = LocalDensity.current
    // Converts the dp threshold with the current density, so N dp becomes N times the density in
    // pixels.
    val swipeThresholdPx = with(density) { DefaultHorizontalSwipeSwitchThreshold.toPx() }
    // If any one of these flags is true, swiping is turned off, so the mode cannot change during a
    // load, an error or a selection.
    val isSwipeEnabled = !state.isLoading && !state.isRefreshing && !state.isLoadingMore && !state.isError && !state.isEditMode
    // The indicator is hidden while an error is shown.
    val showRefreshIndicator =
        (state.isLoading || (state.isRefreshing && state.items.isEmpty())) && !state.isError
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(color = LookCamComposeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Done in the top bar calls the same onEditClick as the edit button in the filter bar.
        PhotosTopBar(
            state = state,
            onSwitchViewClick = onSwitchViewClick,
            onModeClick = onModeClick,
            onDownloadCenterClick = onDownloadCenterClick,
            onDoneClick = onEditClick,
        )
        // Keyed on onModeClick, so the swipe modifier gets the same lambda across recompositions
        // until that callback changes.
        val onHorizontalSwipe = remember(onModeClick) {
            { direction: HorizontalSwipeDirection ->
                handleModeSwipe(onModeClick = onModeClick, direction = direction)
            }
        }
        // canSwipeLeft holds only in Photo mode and canSwipeRight only in Video mode. This matches
        // handleModeSwipe, so a swipe toward the mode already shown is never offered.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(color = LookCamComposeColors.background)
                .horizontalSwipeSwitch(
                    enabled = isSwipeEnabled,
                    thresholdPx = swipeThresholdPx,
                    canSwipeLeft = state.mode == AlbumMode.Photo,
                    canSwipeRight = state.mode == AlbumMode.Video,
                    onSwipe = onHorizontalSwipe,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(color = LookCamComposeColors.surface)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                val selectedDeviceLabel = selectedDeviceLabel(state = state)
                // With no devices the hint reads global_no_device. Otherwise it reads the
                // all-devices label, because no device is picked.
                val noDeviceLabel = if (hasNoDevices) stringResource(id = R.string.global_no_device)
                                    else stringResource(id = R.string.media_filter_all_devices)
                // Filtering needs devices, clearing needs a selected device, and editing needs
                // items. All three are blocked while loading, and filtering and clearing are also
                // blocked in edit mode.
                PhotosDeviceFilterBar(
                    selectedLabel = selectedDeviceLabel,
                    unselectedHint = noDeviceLabel,
                    enabled = !hasNoDevices && !state.isLoading && !state.isEditMode,
                    canClear = state.selectedDeviceId != null && !state.isLoading && !state.isEditMode,
                    editEnabled = !state.isLoading && state.items.isNotEmpty(),
                    editVisible = true,
                    isEditMode = state.isEditMode,
                    onFilterClick = onFilterClick,
                    onClearFilterClick = onClearFilterClick,
                    onEditClick = onEditClick,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Box(modifier = Modifier.fillMaxWidth().weight(1f).background(color = LookCamComposeColors.background), contentAlignment = Alignment.TopStart) {
                // Keyed on the whole state, so the lambda checks the current flags, at the cost of
                // being rebuilt on every state change.
                val requestRefresh = remember(state, onRefresh) { { refreshIfNeeded(state, onRefresh) } }
                // The full loading overlay appears only when showRefreshIndicator is true. For
                // example, a refresh with 20 items listed keeps the grid visible and shows only
                // the container's own refresh indicator.
                RefreshOverlayContainer(
                    isRefreshing = state.isRefreshing,
                    onRefresh = requestRefresh,
                    content = { photosListContent(shouldContentFillMax, isInitialEmptyState, state, onLoadMore, onItemClick, onItemLongClick) },
                    loadingOverlay = if (showRefreshIndicator) ({ PhotosLoading() }) else null,
                    errorOverlay = if (state.isError) ({ photosErrorContent(state, onRetryClick) }) else null,
                )
            }
        }
        // Placed after the weighted column, so the bar sits at the bottom and the list area
        // shrinks to make room. Share is wired to onExportClick.
        if (state.isEditMode) {
            EditBottomActionBar(actions = buildPhotosEditActions(
                state = state,
                onSelectAllClick = onSelectAllClick,
                onShareSelectedClick = onExportClick,
                onSaveSelectedClick = onSaveSelectedClick,
                onDeleteSelectedClick = onDeleteSelectedClick,
            ))
        }
    }
}

// A left swipe moves on to videos, a right swipe back to photos.
private fun handleModeSwipe(onModeClick: (AlbumMode) -> Unit, direction: HorizontalSwipeDirection) {
    when (direction) {
        HorizontalSwipeDirection.Left -> onModeClick(AlbumMode.Video)
        HorizontalSwipeDirection.Right -> onModeClick(AlbumMode.Photo)
    }
}

// A pull while a load or refresh is already running starts no second one.
private fun refreshIfNeeded(state: PhotosUiState, onRefresh: () -> Unit) {
    if (!state.isLoading && !state.isRefreshing) onRefresh()
}

// The empty states when there is nothing to list, otherwise the grid.
@Composable
private fun photosListContent(
    fillMax: Boolean,
    isInitialEmptyState: Boolean,
    state: PhotosUiState,
    onLoadMore: () -> Unit,
    onItemClick: (PhotoItemUi) -> Unit,
    onItemLongClick: (PhotoItemUi) -> Unit,
) {
    Box(modifier = if (fillMax) Modifier.fillMaxSize() else Modifier.fillMaxWidth()) {
        when {
            // The order matters: isInitialEmptyState always implies fillMax, so it must be checked
            // first to pick the no-device placeholder.
            isInitialEmptyState -> PhotosEmpty(noDevice = true, mode = state.mode)
            fillMax -> PhotosEmpty(noDevice = false, mode = state.mode)
            else -> PhotosGrid(state, onLoadMore, onItemClick, onItemLongClick)
        }
    }
}

/**
 * This is the error overlay content. Retry goes straight to the caller, and the network
 * illustration is always allowed.
 */
@Composable
private fun photosErrorContent(state: PhotosUiState, onRetryClick: () -> Unit) {
    PhotosError(
        message = state.errorMessage.asStringResourceOrEmpty(),
        onRetryClick = onRetryClick,
        allowNetworkIllustration = true,
    )
}
