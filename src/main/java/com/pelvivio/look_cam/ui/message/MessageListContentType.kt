/*
 * Adapts a per-message content-type function into a lookup by list position.
 */
package com.pelvivio.look_cam.ui.message

internal class MessageListContentType(
    private val contentType: (MessageItemUi) -> Any?,
    private val items: List<MessageItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
