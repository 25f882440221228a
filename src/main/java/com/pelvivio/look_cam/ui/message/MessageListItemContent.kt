/*
 * Renders the message at a given list index as a MessageItemCard, passing the click and long-click
 * callbacks through unchanged.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class MessageListItemContent(
    private val items: List<MessageItemUi>,
    private val onMessageClick: (MessageItemUi) -> Unit,
    private val onMessageLongClick: (MessageItemUi) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must be within items; an out-of-range index throws.
        val item = items[index]
        MessageItemCard(
            item,
            onMessageClick,
            onMessageLongClick,
        )
    }
}
