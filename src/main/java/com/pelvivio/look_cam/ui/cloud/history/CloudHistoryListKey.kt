/*
 * Maps a list index to its item's key through the supplied key lambda.
 */
package com.pelvivio.look_cam.ui.cloud.history

class CloudHistoryListKey(
    private val key: (CloudHistoryItemUi) -> Any,
    private val items: List<CloudHistoryItemUi>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
