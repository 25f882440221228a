/*
 * Adapts an (index, item) key function into an index-only key lookup over items.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

internal class ItemsIndexedKey(
    private val key: (Int, PhotoItemUi) -> Any,
    private val items: List<PhotoItemUi>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(i, items[i])
}
