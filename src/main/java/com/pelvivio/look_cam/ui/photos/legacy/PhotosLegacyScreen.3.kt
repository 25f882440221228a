/*
 * Renders the legacy photos screen: album mode tabs above either an empty message or a black
 * preview pager with an info overlay and a thumbnail strip below it. One saveable selected index,
 * keyed by album mode, is shared by the pager, the thumbnails, the overlay and the duration text.
 * Pager swipes and thumbnail taps write that index, and effects clamp it and scroll the strip to
 * it. Edge swipes on the pager or the strip switch the album mode, setting the index to zero
 * first. Scrolling near the end of the strip requests more items unless a load, a refresh or edit
 * mode is under way.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.preview.PreviewMediaItem
import com.pelvivio.look_cam.ui.photos.AlbumMode
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState

/**
 * Shows the mode tabs in every state, so the mode can be changed even when the album has no items.
 */
@Composable
internal fun PhotosLegacyScreen(
    state: PhotosUiState,
    onModeClick: (AlbumMode) -> Unit,
    onLoadMore: () -> Unit,
    onPreviewClick: (PhotoItemUi) -> Unit,
    onPreviewLongClick: (PhotoItemUi) -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxSize(),
    ) {
        PhotosLegacyModeTabs(
            mode = state.mode,
            onModeClick = onModeClick,
        )
        // The empty branch takes the height left below the tabs through weight, which centres the
        // message in that space.
        if (state.items.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = stringResource(R.string.photos_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            PhotosLegacyMediaContent(
                state = state,
                onModeClick = onModeClick,
                onLoadMore = onLoadMore,
                onPreviewClick = onPreviewClick,
                onPreviewLongClick = onPreviewLongClick,
            )
        }
    }
}

@Composable
internal fun PhotosLegacyMediaContent(
    state: PhotosUiState,
    onModeClick: (AlbumMode) -> Unit,
    onLoadMore: () -> Unit,
    onPreviewClick: (PhotoItemUi) -> Unit,
    onPreviewLongClick: (PhotoItemUi) -> Unit,
) {
    // Keying on the mode gives each album a fresh index starting at zero. Within one mode the
    // index survives configuration changes.
    val currentIndex = rememberSaveable(state.mode) { mutableIntStateOf(0) }
    // The preview list is rebuilt only when the item list changes by equality, not on every
    // recomposition.
    val previewMediaItems = remember(state.items) { state.items.map(PreviewMediaItem::fromPhoto) }
    // This can be null for a frame when the list shrinks before the clamping effect runs. For
    // example, with index 7 and a list cut to 5 items it is null, and the overlay is hidden until
    // the index is clamped.
    val currentItem = state.items.getOrNull(currentIndex.intValue)
    val thumbListState = rememberLazyListState()
    // Both edge mode switches share this threshold. At a density of 2.0 it is 96 px.
    val thumbnailEdgeThresholdPx = with(LocalDensity.current) { 48.dp.toPx() }

    val durationPlaceholder = stringResource(R.string.live_view_record_time_placeholder)
    // The duration shown in the overlay follows the current item, and the placeholder string is
    // the default value.
    val durationMetadataText by produceLegacyPreviewDurationText(
        item = currentItem,
        defaultDurationText = durationPlaceholder,
    )

    // Keeps the current page within range when the item count changes.
    LaunchedEffect(state.items.size) {
        currentIndex.intValue = if (state.items.isEmpty()) {
            0
        } else {
            // If the index was 7 and the list drops to 5 items, the index becomes 4.
            currentIndex.intValue.coerceIn(0, state.items.lastIndex)
        }
    }

    // Keeps the selected thumbnail on screen whenever the index or the item count changes. The
    // coerce guards the case where this runs before the clamping effect has corrected an
    // out-of-range index.
    LaunchedEffect(currentIndex.intValue, state.items.size) {
        if (state.items.isNotEmpty()) {
            thumbListState.animateScrollToItem(currentIndex.intValue.coerceIn(0, state.items.lastIndex))
        }
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The switch resets the index before reporting the new mode, so the pager does not keep an
        // index from the old album.
        val pagerEdgeSwipeModifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .background(Color.Black)
            .legacyEdgeModeSwitch(
                state = state,
                thresholdPx = thumbnailEdgeThresholdPx,
                canSwitchFromArea = {
                    canSwitchFromCurrentPreview(
                        state = state,
                        selectedIndex = currentIndex,
                    )
                },
                edgeOnly = true,
                onModeClick = { mode ->
                    currentIndex.intValue = 0
                    onModeClick(mode)
                },
            )
        // The pager fills the black area, and the info overlay is drawn over its top-left corner.
        Box(modifier = pagerEdgeSwipeModifier) {
            // Taps and long presses on a preview are passed to forwardOriginalPhotoItem together
            // with the matching screen callback. A swipe writes the new page straight into the
            // shared index.
            PhotosLegacyPreviewPager(
                items = previewMediaItems,
                currentIndex = currentIndex.intValue,
                onIndexChanged = { currentIndex.intValue = it },
                onItemClick = { previewItem -> forwardOriginalPhotoItem(onPreviewClick, previewItem) },
                onItemLongClick = { previewItem -> forwardOriginalPhotoItem(onPreviewLongClick, previewItem) },
                modifier = Modifier.fillMaxSize(),
            )
            // The overlay appears only when the index resolves to an item.
            if (currentItem != null) {
                PhotosLegacyPreviewInfoOverlay(
                    item = currentItem,
                    durationText = durationMetadataText,
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 14.dp, top = 14.dp),
                )
            }
        }

        // True once any visible thumbnail lies among the last five positions. With 20 items,
        // lastIndex is 19, so any visible index from 15 upward qualifies. The size key rebuilds
        // the derived state, because the plain item list is not observed by derivedStateOf.
        val shouldLoadMore by remember(thumbListState, state.items.size) {
            derivedStateOf {
                val lastIndex = state.items.lastIndex
                val visibleIndexes = thumbListState.layoutInfo.visibleItemsInfo.map { it.index }
                visibleIndexes.isNotEmpty() && lastIndex >= 0 && visibleIndexes.any { it >= lastIndex - 4 }
            }
        }
        // A strip swipe may switch mode only when the list is empty or already at one end.
        // Otherwise the swipe just scrolls the thumbnails. Including the mode in the key rebuilds
        // this state for each album.
        val thumbnailEdgeNavigationEnabled by remember(thumbListState, state.items.size, state.mode) {
            derivedStateOf {
                state.items.isEmpty() ||
                    !thumbListState.canScrollBackward ||
                    !thumbListState.canScrollForward
            }
        }

        // The effect relaunches whenever one of these keys changes. When a load finishes,
        // isLoadingMore turns false, so if the strip is still near its end another page is
        // requested straight away.
        LaunchedEffect(
            shouldLoadMore,
            state.items.size,
            state.canLoadMore,
            state.isLoadingMore,
            state.isRefreshing,
            state.isEditMode,
        ) {
            if (
                shouldLoadMore &&
                state.canLoadMore &&
                !state.isLoadingMore &&
                !state.isRefreshing &&
                !state.isEditMode
            ) {
                onLoadMore()
            }
        }

        // This uses the same edge mode switch as the pager, but only when the strip cannot scroll
        // further in one direction. The index is zeroed before the new mode is reported.
        val thumbnailEdgeSwipeModifier = Modifier
            .fillMaxWidth()
            .height(92.dp)
            .background(LookCamComposeColors.surfaceContainerLow)
            .legacyEdgeModeSwitch(
                state = state,
                thresholdPx = thumbnailEdgeThresholdPx,
                canSwitchFromArea = { thumbnailEdgeNavigationEnabled },
                edgeOnly = true,
                onModeClick = { mode ->
                    currentIndex.intValue = 0
                    onModeClick(mode)
                },
            )
        // Thumbnails are keyed by item path, which must be unique in the list. A lazy list rejects
        // duplicate keys.
        LazyRow(
            modifier = thumbnailEdgeSwipeModifier,
            state = thumbListState,
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            reverseLayout = false,
            content = {
                itemsIndexed(
                    items = state.items,
                    key = { _, item -> item.path },
                ) { index, item ->
                    PhotosLegacyThumbnailItem(
                        ui = item,
                        selected = index == currentIndex.intValue,
                        onClick = { currentIndex.intValue = index },
                        onLongClick = { onPreviewLongClick(item) },
                    )
                }
                if (state.isLoadingMore) {
                    // The indicator is added after the last thumbnail while a load runs, so its
                    // index equals the item count. It still satisfies the near-end check, and it
                    // needs a stable key that differs from the thumbnail keys.
                    item(key = "photos_legacy_loading_indicator") {
                        Box(modifier = Modifier.size(72.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator(modifier = Modifier.size(24.dp))
                        }
                    }
                }
            },
        )
    }
}
