package com.pelvivio.look_cam.ui.photos

import android.media.MediaMetadataRetriever
import java.util.Locale

/**
 * Reads the real duration of a local video file.
 */
object LocalVideoMetadata {
    /**
     * Returns "mm:ss", or "h:mm:ss" from one hour on; null when the file has no readable duration.
     */
    fun readDurationText(path: String): String? {
        val retriever = MediaMetadataRetriever()
        val durationMs = try {
            retriever.setDataSource(path)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
        } catch (_: RuntimeException) {
            null
        } finally {
            runCatching { retriever.release() }
        }
        if (durationMs == null || durationMs <= 0L) return null
        val totalSeconds = durationMs / 1000L
        val hours = totalSeconds / 3600L
        val minutes = totalSeconds % 3600L / 60L
        val seconds = totalSeconds % 60L
        return if (hours > 0L) {
            String.format(Locale.getDefault(), "%d:%02d:%02d", hours, minutes, seconds)
        } else {
            String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
        }
    }
}
