/*
 * Saves a photo or video file into the DCIM camera album through the system album saver, using the
 * application context.
 */
package com.pelvivio.look_cam.ui.photos

import android.content.Context

import java.io.File

private suspend fun saveToDcimCameraResult(
    context: Context,
    file: File,
    mimeType: String,
    isVideo: Boolean
): SystemAlbumSaver.SaveToAlbumResult {
    return SystemAlbumSaver.saveToDcimCamera(
        context.applicationContext,
        file,
        mimeType,
        isVideo
    )
}
