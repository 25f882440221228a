/*
 * Renders the photos screen from one PhotosUiState snapshot: a top bar for album mode, a device
 * filter bar, then a refreshable area with its body and optional loading and error overlays. The
 * overlays and the empty-state flags come from the state's loading, refreshing, error, item and
 * device fields. Every user action leaves through the callback lambdas, so the caller owns all
 * state changes. Refresh gestures are dropped in edit mode, and the filter bar is disabled in edit
 * mode, while loading, or when there are no devices.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.photos.AlbumMode
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState

@Suppress("ktlint:standard:property-naming")
private val legacyPreviewVideoDurationCache = object : LruCache<String, String>(128) {}

@Composable
fun PhotosLegacyScreen(
    state: PhotosUiState,
    onNavigateUp: () -> Unit,
    onModeClick: (AlbumMode) -> Unit,
    onFilterClick: () -> Unit,
    onClearFilterClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onPreviewClick: (PhotoItemUi) -> Unit,
    onPreviewLongClick: (PhotoItemUi) -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val deviceOptions = state.deviceOptions
    val isLoading = state.isLoading
    val isRefreshing = state.isRefreshing
    val items = state.items
    val isError = state.isError
    // An empty deviceOptions list picks the no-device hint, disables the filter bar and marks the
    // empty body as the no-devices case.
    val hasNoDevices = deviceOptions.isEmpty()

    // Both branches require the screen to be idle, meaning not loading, not refreshing and no
    // error. The first branch covers no devices and the second covers devices with an empty item
    // list. Two devices with zero items while idle gives true, but the same state during a refresh
    // gives false.
    val showEmptyState =
        hasNoDevices && !isLoading && !isRefreshing && !isError ||
        !hasNoDevices && !isLoading && !isRefreshing && !isError && items.isEmpty()
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(LookCamComposeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        PhotosLegacyTopBar(
            mode = state.mode,
            onNavigateUp = onNavigateUp,
            onModeClick = onModeClick,
        )
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(LookCamComposeColors.surface)
                    .padding(horizontal = 16.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Clearing the filter is offered only when a device is selected and the screen is
            // neither loading nor in edit mode.
            PhotosLegacyDeviceFilterBar(
                selectedLabel = selectedDeviceLabel(state),
                unselectedHint =
                    if (hasNoDevices) {
                        stringResource(R.string.global_no_device)
                    } else {
                        stringResource(R.string.media_filter_all_devices)
                    },
                enabled = !hasNoDevices && !isLoading && !state.isEditMode,
                canClear = state.selectedDeviceId != null && !isLoading && !state.isEditMode,
                onFilterClick = onFilterClick,
                onClearFilterClick = onClearFilterClick,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(top = 8.dp)
                    .background(LookCamComposeColors.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // The body receives onLoadMore as its primary action and routes long clicks to the
            // selection callback.
            RefreshOverlayContainer(
                isRefreshing = isRefreshing,
                onRefresh = {
                    if (!state.isEditMode) {
                        // Pull-to-refresh reaches the caller only outside edit mode; in edit mode
                        // the gesture does nothing.
                        onRefresh()
                    }
                },
                loadingOverlay =
                    if (!isLoading && (!isRefreshing || items.isNotEmpty()) || isError) {
                        // The loading overlay is skipped on error, so the error overlay wins.
                        // Otherwise it shows while loading, or while refreshing with no items.
                        // Refreshing with 3 items keeps the list visible; refreshing with 0 items
                        // shows the spinner.
                        null
                    } else {
                        {
                            PhotosLegacyLoading()
                        }
                    },
                errorOverlay =
                    if (isError) {
                        {
                            // A null errorMessage becomes an empty string, so the error view still
                            // renders with its retry action.
                            PhotosLegacyError(
                                message = state.errorMessage?.asStringResource().orEmpty(),
                                onRetryClick = onRetryClick,
                                allowNetworkIllustration = true,
                            )
                        }
                    } else {
                        null
                    },
                content = {
                    PhotosScreenBody(
                        showEmpty = showEmptyState,
                        noDevices = hasNoDevices && !isLoading && !isRefreshing && !isError,
                        state = state,
                        onModeClick = onModeClick,
                        onPrimaryAction = onLoadMore,
                        onItemClick = onPreviewClick,
                        onSelectionChange = onPreviewLongClick,
                    )
                },
            )
        }
    }
}
