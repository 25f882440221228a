/*
 * List rows are either titled headers or media entries, and each has a stableKey.
 */
package com.pelvivio.look_cam.ui.photos

internal sealed interface PhotoDisplayItem {
    val stableKey: String

    data class Header(
        override val stableKey: String,
        val title: String
    ) : PhotoDisplayItem

    data class Media(
        val item: PhotoItemUi
    ) : PhotoDisplayItem {
        /**
         * Keyed by path, so two items with the same path share one key.
         */
        override val stableKey: String = item.path
    }
}
