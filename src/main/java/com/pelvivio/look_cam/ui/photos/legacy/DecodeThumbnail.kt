/*
 * Gets a cached or decoded thumbnail, using requestPx for both width and height.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache

internal suspend fun decodeThumbnail(path: String, requestPx: Int) =
    LocalMediaThumbnailCache.getOrDecode(
        path,
        requestPx,
        requestPx,
    )
