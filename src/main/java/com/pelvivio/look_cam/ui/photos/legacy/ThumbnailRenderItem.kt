/*
 * Bundles a photo with its list index and selection flag.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

internal data class ThumbnailRenderItem(
    val index: Int,
    val item: PhotoItemUi,
    val selected: Boolean,
)
