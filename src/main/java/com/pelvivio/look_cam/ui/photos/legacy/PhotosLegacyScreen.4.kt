/*
 * Helpers and one composable for the legacy photo screen: small functions read, reset or set a
 * shared MutableIntState holding the selected media index, and forward preview items back to the
 * caller as their PhotoItemUi. Mode changes reset that index to 0 before reporting the new
 * AlbumMode. List building adds one row per item in PhotosUiState, keyed by path, plus an extra
 * trailing row while more items load. PhotosLegacyPreviewInfoOverlay draws a translucent card with
 * a name line and a meta line, skipping whichever is null.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.media.preview.PreviewMediaItem
import com.pelvivio.look_cam.ui.photos.AlbumMode
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotosUiState

private fun createMediaIndexState(): MutableIntState = mutableIntStateOf(0)

internal fun selectedIndexOf(selectedIndex: MutableIntState): Int = selectedIndex.intValue

/**
 * Reads the index at call time, so the answer follows the latest value written through
 * setSelectedIndex.
 */
internal fun canSwitchFromCurrentPreview(state: PhotosUiState, selectedIndex: MutableIntState): Boolean =
    canSwitchFromPreview(state, selectedIndexOf(selectedIndex))

internal fun selectModeAndResetIndex(
    onModeSelected: (AlbumMode) -> Unit,
    selectedIndex: MutableIntState,
    mode: AlbumMode
) {
    // The index is zeroed before the callback runs, so code reacting to the new mode already sees
    // index 0.
    setSelectedIndex(selectedIndex, 0)
    onModeSelected(mode)
}

internal fun updateSelectedIndex(
    selectedIndex: MutableIntState,
    index: Int,
) {
    setSelectedIndex(selectedIndex, index)
}

internal fun forwardOriginalPhotoItem(
    onItemClick: (PhotoItemUi) -> Unit,
    item: PreviewMediaItem,
) {
    // Items without an original photo are dropped silently; the callback runs only when
    // originalPhotoItem is non-null.
    item.originalPhotoItem?.let(onItemClick)
}

internal fun forwardOriginalPhotoItemFromGrid(
    onItemClick: (PhotoItemUi) -> Unit,
    item: PreviewMediaItem,
) {
    item.originalPhotoItem?.let(onItemClick)
}

private fun hasMoreToLoad(listState: LazyListState, state: PhotosUiState): Boolean {
    // -1 stands for no laid-out rows, which compares below any real index.
    val lastVisible = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
    // True once the last visible row is within two of the end: with 10 items (lastIndex 9) it
    // turns true at index 7. With one item and nothing visible, -1 >= -2 also gives true.
    return state.items.isNotEmpty() && lastVisible >= state.items.lastIndex - 2
}

private fun isAtListEnd(state: PhotosUiState, listState: LazyListState): Boolean {
    // An empty list never counts as being at the end, whatever the scroll position.
    if (state.items.isEmpty()) return false
    return when (state.mode) {
        // Photo mode checks forward scrolling, while Video mode checks backward scrolling.
        AlbumMode.Photo -> !listState.canScrollForward
        AlbumMode.Video -> !listState.canScrollBackward
    }
}

private fun readLoadingFlag(state: State<Boolean>): Boolean {
    return loadFlagValue(state)
}

private fun loadFlagValue(state: State<Boolean>): Boolean = state.value

private fun setSelectedIndex(selectedIndex: MutableIntState, index: Int) {
    selectedIndex.intValue = index
}

// Each row draws through ItemsIndexedContent, which tracks the selected index.
private fun photosLegacyMediaItemContent(
    items: List<PhotoItemUi>,
    selectedIndex: MutableIntState,
    onItemClick: (PhotoItemUi) -> Unit,
): @Composable LazyItemScope.(Int, PhotoItemUi) -> Unit {
    // The content object is built once per call and captures this items list; later rows reuse it.
    val content = ItemsIndexedContent(items, selectedIndex, onItemClick)
    // Only the index is passed on; the item argument is ignored, and the LazyItemScope receiver is
    // forwarded as this.
    return { index, _ -> content.invoke(this, index) }
}

private fun selectModeAndResetIndexFromTabs(
    onModeSelected: (AlbumMode) -> Unit,
    selectedIndex: MutableIntState,
    mode: AlbumMode
) {
    setSelectedIndex(selectedIndex, 0)
    onModeSelected(mode)
}

private fun buildMediaItems(
    state: PhotosUiState,
    selectedIndex: MutableIntState,
    onItemClick: (PhotoItemUi) -> Unit,
    scope: LazyListScope
) {
    // Keys come from photosLegacyMediaKey, so each item's path must be unique in the list, since
    // Compose rejects duplicate keys.
    scope.itemsIndexed(
        key = ::photosLegacyMediaKey,
        items = state.items,
        itemContent = photosLegacyMediaItemContent(
            items = state.items,
            selectedIndex = selectedIndex,
            onItemClick = onItemClick
        )
    )
    if (state.isLoadingMore) {
        // The fixed string key keeps this trailing row stable across recompositions while
        // isLoadingMore stays true.
        scope.item(key = "loading_more") { }
    }
}

private fun photosLegacyMediaKey(index: Int, item: PhotoItemUi): Any = item.path

@Composable
internal fun PhotosLegacyPreviewInfoOverlay(
    item: PhotoItemUi,
    durationText: String?,
    modifier: Modifier = Modifier,
) {
    // Recomputed only when name or path changes, not on every recomposition.
    val displayName = remember(item.name, item.path) {
        buildLegacyPreviewDisplayName(item.name, item.path)
    }
    // Keyed on durationText and lastModified, the two inputs that feed the formatted timestamp and
    // meta text.
    val metaLine = remember(durationText, item.lastModified) {
        buildLegacyPreviewMetaLine(formatLegacyPreviewTimestamp(item.lastModified), durationText)
    }
    // When both lines are null, no card is drawn at all.
    if (displayName == null && metaLine == null) return

    Card(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0x7A101010)),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, Color.White.copy(alpha = 0.08f)),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            displayName?.let { title ->
                Text(
                    text = title,
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 18.sp,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            metaLine?.let { meta ->
                Text(
                    text = meta,
                    color = Color.White.copy(alpha = 0.92f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(RoundedCornerShape(999.dp))
                        .background(Color.White.copy(alpha = 0.12f))
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                )
            }
        }
    }
}
