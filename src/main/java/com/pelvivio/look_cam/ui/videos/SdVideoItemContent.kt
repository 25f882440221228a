/*
 * Binds a fixed video list and three click callbacks into a per-index renderer for lazy-list
 * items, which hands each item to SdVideoItemCard.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the video card for a lazy-list index. */
class SdVideoItemContent(
    private val items: List<VideoItemUi>,
    private val onVideoClick: (VideoItemUi) -> Unit,
    private val onVideoLongClick: (VideoItemUi) -> Unit,
    private val onCancelDownloadClick: (VideoItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws IndexOutOfBoundsException.
        val ui = items[index]
        SdVideoItemCard(
            ui,
            onVideoClick,
            onVideoLongClick,
            onCancelDownloadClick,
        )
    }
}
