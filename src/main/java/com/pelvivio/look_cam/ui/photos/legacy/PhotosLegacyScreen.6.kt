/*
 * Provides the legacy photos screen's thumbnail, empty, loading and error views, plus helpers for
 * switching between photo and video mode. The thumbnail first checks the thumbnail cache during
 * composition and decodes on the IO dispatcher only when the cache has nothing. The empty panel
 * attaches the swipe modifier, which maps a left swipe in photo mode to video mode and a right
 * swipe in video mode to photo mode. The index helpers decide whether a preview sits at the list
 * boundary where a mode switch is allowed, and clamp preview positions.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.R as BaseR
import com.pelvivio.look_cam.ui.common.HorizontalSwipeDirection
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.common.edgeHorizontalSwipeSwitch
import com.pelvivio.look_cam.ui.common.horizontalSwipeSwitch
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.preview.PreviewMediaItem
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.photos.AlbumMode
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
internal fun PhotosLegacyThumbnailImage(
    ui: PhotoItemUi,
    modifier: Modifier = Modifier,
) {
    val path = ui.path.trim()
    // The size is 72dp in pixels, used for both width and height. At density 3.0 it is 216 px. A
    // density change re-keys both the cache lookup and the loader.
    val requestPx = with(LocalDensity.current) { 72.dp.roundToPx() }
    // The lookup runs synchronously during composition, so a cached thumbnail shows on the first
    // frame with no placeholder flash.
    val cachedBitmap: Bitmap? = remember(path, requestPx) {
        if (path.isBlank()) null else LocalMediaThumbnailCache.getCached(path, requestPx, requestPx)
    }
    // Loads the thumbnail off the main thread only when nothing is cached yet.
    val bitmap by produceState(initialValue = cachedBitmap, key1 = path, key2 = requestPx) {
        // The state holder outlives key changes, so without this reset a new path would keep
        // showing the previous path's bitmap until the decode finished.
        value = cachedBitmap
        // Returning early leaves the cached bitmap set above, or null for a blank path, which
        // shows the placeholder.
        if (path.isBlank() || cachedBitmap != null) {
            return@produceState
        }
        // A null decode result leaves the placeholder branch in place.
        value = withContext(Dispatchers.IO) {
            decodeThumbnail(
                path = path,
                requestPx = requestPx,
            )
        }
    }
    // The delegated property cannot be smart-cast, hence the explicit checkNotNull below.
    if (bitmap != null) {
        Image(
            bitmap = checkNotNull(bitmap).asImageBitmap(),
            contentDescription = stringResource(R.string.tabbar_photos),
            modifier = modifier,
            contentScale = ContentScale.Crop,
        )
    } else {
        // The default icon draws on a surface-coloured background so the empty slot stays visible.
        Image(
            painter = painterResource(R.drawable.icon_default),
            contentDescription = stringResource(R.string.tabbar_photos),
            modifier = modifier.background(LookCamComposeColors.surfaceContainerHigh),
            contentScale = ContentScale.Crop,
        )
    }
}

@Composable
internal fun PhotosLegacyEmpty(
    noDevice: Boolean,
    mode: AlbumMode,
    state: PhotosUiState,
    onModeClick: (AlbumMode) -> Unit,
) {
    // A horizontal drag must exceed 48dp in pixels before it counts as a mode switch.
    val modeSwitchThresholdPx = with(LocalDensity.current) { 48.dp.toPx() }
    RefreshStatePanel(
        modifier = Modifier.legacyEdgeModeSwitch(
            state = state,
            thresholdPx = modeSwitchThresholdPx,
            canSwitchFromArea = { state.items.isEmpty() },
            onModeClick = onModeClick,
        ),
        title = stringResource(if (noDevice) R.string.global_no_device else R.string.global_no_file),
        message = stringResource(if (noDevice) R.string.state_no_device_message else R.string.state_no_file_message),
        illustrationType = when {
            // The missing device case wins over mode. With noDevice true in video mode, the panel
            // still shows DeviceEmpty.
            noDevice -> RefreshStateIllustration.DeviceEmpty
            mode == AlbumMode.Photo -> RefreshStateIllustration.PhotoEmpty
            else -> RefreshStateIllustration.VideoEmpty
        },
    ) {
    }
}

@Composable
fun PhotosLegacyLoading() {
    RefreshLoadingState()
}

@Composable
internal fun PhotosLegacyError(
    message: String,
    onRetryClick: () -> Unit,
    allowNetworkIllustration: Boolean,
) {
    RefreshErrorState(
        message = message.ifBlank { stringResource(BaseR.string.base_error_load_failed) },
        onRetryClick = onRetryClick,
        allowNetworkIllustration = allowNetworkIllustration,
    )
}

// Adds a horizontal swipe that switches between photo and video mode while the list is idle.
internal fun Modifier.legacyEdgeModeSwitch(
    state: PhotosUiState,
    thresholdPx: Float,
    canSwitchFromArea: () -> Boolean,
    edgeOnly: Boolean = false,
    onModeClick: (AlbumMode) -> Unit,
): Modifier {
    val callerModifier = this
    // The conditions are read when the modifier is built. Any busy, error or edit state returns
    // the caller's modifier untouched, so no gesture handler is attached.
    if (!canSwitchFromArea() || state.isLoading || state.isRefreshing || state.isLoadingMore || state.isError || state.isEditMode) {
        return callerModifier
    }
    // The edge variant also re-checks the area condition when each swipe starts, since that may
    // change after the modifier was built.
    return if (edgeOnly) {
        callerModifier.edgeHorizontalSwipeSwitch(
            enabled = true,
            thresholdPx = thresholdPx,
            canSwipeLeft = state.mode == AlbumMode.Photo,
            canSwipeRight = state.mode == AlbumMode.Video,
            canStartSwipe = { canSwitchFromArea() },
            onSwipe = { direction ->
                when (direction) {
                    HorizontalSwipeDirection.Left -> onModeClick(AlbumMode.Video)
                    HorizontalSwipeDirection.Right -> onModeClick(AlbumMode.Photo)
                }
            },
        )
    } else {
        callerModifier.horizontalSwipeSwitch(
            enabled = true,
            thresholdPx = thresholdPx,
            canSwipeLeft = state.mode == AlbumMode.Photo,
            canSwipeRight = state.mode == AlbumMode.Video,
            onSwipe = { direction ->
                when (direction) {
                    HorizontalSwipeDirection.Left -> onModeClick(AlbumMode.Video)
                    HorizontalSwipeDirection.Right -> onModeClick(AlbumMode.Photo)
                }
            },
        )
    }
}

/**
 * In photo mode this is true only at or past the last item, and in video mode only at or before
 * the first. With 5 items in photo mode, index 4 gives true and index 3 gives false.
 */
internal fun canSwitchFromPreview(state: PhotosUiState, currentIndex: Int): Boolean {
    if (state.items.isEmpty()) {
        return false
    }
    return when (state.mode) {
        AlbumMode.Photo -> currentIndex >= state.items.lastIndex
        AlbumMode.Video -> currentIndex <= 0
    }
}

internal fun safeIndex(index: Int, items: List<PreviewMediaItem>): Int? {
    // The index is clamped to a valid position. With 3 items, 7 becomes 2 and -1 becomes 0. An
    // empty list gives null.
    return if (items.isEmpty()) null else index.coerceIn(0, items.lastIndex)
}
