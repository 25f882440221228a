/*
 * Turns an item-based content-type lambda into the index-based form by looking up items[index]
 * each call.
 */
package com.pelvivio.look_cam.ui.cloud.history

class CloudHistoryListContentType(
    private val contentType: (CloudHistoryItemUi) -> Any?,
    private val items: List<CloudHistoryItemUi>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
