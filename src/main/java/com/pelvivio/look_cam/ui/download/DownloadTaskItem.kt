/*
 * Draws one lazy list row by looking up the task at the given index in the captured list and
 * showing it as a DownloadTaskCard with the click callbacks.
 */
package com.pelvivio.look_cam.ui.download

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class DownloadTaskItem(
    private val items: List<DownloadTaskUi>,
    private val onTaskClick: (DownloadTaskUi) -> Unit,
    private val onTaskLongClick: (DownloadTaskUi) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val task = items[index]
        DownloadTaskCard(
            task,
            onTaskClick,
            onTaskLongClick,
        )
    }
}
