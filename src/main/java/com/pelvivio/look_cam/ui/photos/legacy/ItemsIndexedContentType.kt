package com.pelvivio.look_cam.ui.photos.legacy

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

internal class ItemsIndexedContentType(
    private val items: List<PhotoItemUi>,
) : (Int) -> Any? {
    // All items share the same (unspecified) content type.
    override fun invoke(i: Int): Any? {
        // Indexing keeps the bounds check, so a bad position throws instead of returning null.
        items[i]
        return null
    }
}
