/*
 * Renders one thumbnail in an indexed lazy list, marking it selected when its index equals the
 * shared currentIndex state, which tapping it updates.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import com.pelvivio.look_cam.ui.photos.PhotoItemUi

internal class ItemsIndexedContent(
    private val items: List<PhotoItemUi>,
    private val currentIndex: MutableIntState,
    private val onPreviewLongClick: (PhotoItemUi) -> Unit,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val item = items[i]
        val selected = i == currentIndex.intValue
        // Remembered per index so recompositions reuse one callback instead of allocating a new
        // lambda each time.
        val onSelect = remember(currentIndex, i) {
            { currentIndex.intValue = i }
        }
        val onLongClick = remember(onPreviewLongClick, item) { { onPreviewLongClick(item) } }
        PhotosLegacyThumbnailItem(item, selected, onSelect, onLongClick)
    }
}
