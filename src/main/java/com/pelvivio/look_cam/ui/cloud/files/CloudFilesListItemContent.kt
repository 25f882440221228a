/*
 * Renders the row at a given index of a captured list as a CloudFileItemCard and passes the click
 * callbacks through. The LazyItemScope argument is not used, and an index outside the list throws.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class CloudFilesListItemContent(
    private val items: List<CloudFileItemUi>,
    private val onItemClick: (CloudFileItemUi) -> Unit,
    private val onItemLongClick: (CloudFileItemUi) -> Unit,
    private val onActionClick: (CloudFileItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val ui = items[index]
        CloudFileItemCard(
            item = ui,
            onItemClick = onItemClick,
            onItemLongClick = onItemLongClick,
            onActionClick = onActionClick,
        )
    }
}
