/*
 * Draws one history card, taking the item at the given index from the list captured when this
 * object was built.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

class CloudHistoryListItemContent(
    private val items: List<CloudHistoryItemUi>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ui = items[index]

        CloudHistoryItemCard(item = ui)
    }
}
