/*
 * Maps a list index to the key computed for the message at that position.
 */
package com.pelvivio.look_cam.ui.message

internal class MessageListItemKey(
    private val key: (MessageItemUi) -> Any,
    private val items: List<MessageItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
