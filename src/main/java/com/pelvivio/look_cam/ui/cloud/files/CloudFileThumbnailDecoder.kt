package com.pelvivio.look_cam.ui.cloud.files

import android.graphics.Bitmap
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import kotlinx.coroutines.CoroutineScope

private class CloudFileThumbnailDecodeBlock(
    private val path: String,
    private val requestWidth: Int,
    private val requestHeight: Int,
) : suspend (CoroutineScope) -> Bitmap? {
    /**
     * The scope is unused. Decoding and caching are delegated to LocalMediaThumbnailCache at the
     * requested size.
     */
    override suspend fun invoke(scope: CoroutineScope): Bitmap? =
        LocalMediaThumbnailCache.getOrDecode(path, requestWidth, requestHeight)
}

/**
 * Called on Dispatchers.IO by the thumbnail; a failed decode gives null and the placeholder stays.
 */
internal fun loadThumbnailBitmap(localPath: String, thumbnailWidth: Int, thumbnailHeight: Int): Bitmap? =
    LocalMediaThumbnailCache.getOrDecode(localPath, thumbnailWidth, thumbnailHeight)
