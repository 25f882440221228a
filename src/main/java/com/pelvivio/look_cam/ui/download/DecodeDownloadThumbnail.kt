/*
 * Gets a download's thumbnail at the requested size from the local media thumbnail cache, passing
 * null through.
 */
package com.pelvivio.look_cam.ui.download

import android.graphics.Bitmap

import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache

internal suspend fun decodeDownloadThumbnail(path: String, requestWidth: Int, requestHeight: Int): Bitmap? {
    return LocalMediaThumbnailCache.getOrDecode(path, requestWidth, requestHeight)
}
