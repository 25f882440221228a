/*
 * Copies a local file into the shared DCIM/Camera album. It reports Success with the new item's
 * Uri, or Failure with the cause when there is one. saveToAlbum forwards to saveToDcimCamera with
 * the application context. That method checks the source file, then uses a MediaStore insert on
 * Android 10 and newer, or a direct file copy plus a media scan on older releases. Any Exception
 * thrown along either path becomes a Failure.
 */
package com.pelvivio.look_cam.ui.photos

import android.content.ContentValues
import android.content.Context
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File

/**
 * Copies a local file into the system album (`DCIM/Camera`), through MediaStore from Android 10
 * on and as a plain file copy plus a media scan before that.
 */
object SystemAlbumSaver {

    sealed class SaveToAlbumResult {
        data class Success(val uri: Uri?) : SaveToAlbumResult()
        /**
         * error is null when a step failed without throwing: a missing source file, a refused
         * insert, or a folder that could not be created.
         */
        data class Failure(val error: Throwable?) : SaveToAlbumResult()
    }

    private const val ALBUM_RELATIVE_PATH = "DCIM/Camera"

    fun saveToAlbum(context: Context, file: File, mimeType: String, isVideo: Boolean): SaveToAlbumResult =
        saveToDcimCamera(context.applicationContext, file, mimeType, isVideo)

    fun saveToDcimCamera(
        context: Context,
        file: File,
        mimeType: String,
        isVideo: Boolean,
        displayName: String = file.name,
    ): SaveToAlbumResult {
        // A missing path or a directory fails at once, before any gallery entry is created.
        if (!file.isFile) return SaveToAlbumResult.Failure(null)
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                insertIntoMediaStore(context, file, mimeType, isVideo, displayName)
            } else {
                copyIntoDcim(context, file, mimeType, displayName)
            }
        } catch (t: Exception) {
            SaveToAlbumResult.Failure(t)
        }
    }

    private fun insertIntoMediaStore(
        context: Context,
        file: File,
        mimeType: String,
        isVideo: Boolean,
        displayName: String,
    ): SaveToAlbumResult {
        val resolver = context.contentResolver
        val collection = if (isVideo) {
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        } else {
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        }
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, ALBUM_RELATIVE_PATH)
            // IS_PENDING 1 hides the new row from other apps while the bytes are being written; it
            // is cleared only after the copy finishes.
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(collection, values) ?: return SaveToAlbumResult.Failure(null)
        try {
            val output = resolver.openOutputStream(uri) ?: error("no output stream for $uri")
            output.use { out -> file.inputStream().use { it.copyTo(out) } }
        } catch (t: Exception) {
            // A half-written entry would show up as a broken item in the gallery.
            resolver.delete(uri, null, null)
            // The return skips the IS_PENDING update below, so a failed copy never publishes a
            // row.
            return SaveToAlbumResult.Failure(t)
        }
        // Clearing the pending flag publishes the finished item to the gallery.
        resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        return SaveToAlbumResult.Success(uri)
    }

    @Suppress("DEPRECATION")
    private fun copyIntoDcim(context: Context, file: File, mimeType: String, displayName: String): SaveToAlbumResult {
        val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera")
        if (!dir.isDirectory && !dir.mkdirs()) return SaveToAlbumResult.Failure(null)
        val target = File(dir, displayName)
        // An existing file with the same name in DCIM/Camera is replaced. I/O errors thrown here
        // become a Failure in saveToDcimCamera.
        file.copyTo(target, overwrite = true)
        // The scan runs asynchronously with no callback, so Success is returned before the gallery
        // may list the file.
        MediaScannerConnection.scanFile(context, arrayOf(target.absolutePath), arrayOf(mimeType), null)
        return SaveToAlbumResult.Success(Uri.fromFile(target))
    }
}
