/*
 * Decodes the image file at path, sampled for a 270 by 180 request, and passes on its nullable
 * result.
 */
package com.pelvivio.look_cam.ui.device

import android.graphics.Bitmap

internal suspend fun loadThumbnailBitmap(path: String): Bitmap? =
    decodeSampledBitmapFromFile(
        path = path,
        reqWidth = 270,
        reqHeight = 180
    )
