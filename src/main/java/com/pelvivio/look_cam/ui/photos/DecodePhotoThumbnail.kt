/*
 * Fetches a photo thumbnail through the shared local media cache, using one requested size for
 * both dimensions.
 */
package com.pelvivio.look_cam.ui.photos

import android.graphics.Bitmap

import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache

internal suspend fun decodePhotoThumbnail(path: String, requestPx: Int): Bitmap? {
    return LocalMediaThumbnailCache.getOrDecode(
        path,
        requestPx,
        requestPx
    )
}
