/*
 * Classifies a path by its trimmed, lowercased extension as video, audio, or thumbnail-capable
 * (video or image), so "Clip.MP4 " is video and a name without a dot matches nothing.
 */
package com.pelvivio.look_cam.ui.media.preview

import java.io.File

object LocalMediaTypes {
    private val videoExt = setOf("mov", "mp4", "mkv", "3gp", "avi")
    private val audioExt = setOf("aac", "mp3", "wav", "m4a", "flac")
    private val imageExt = setOf("jpg", "jpeg", "png", "webp", "bmp", "gif", "heic", "heif", "avif")

    fun isVideo(path: String): Boolean = File(path.trim()).extension.lowercase() in videoExt

    fun isAudio(path: String): Boolean = File(path.trim()).extension.lowercase() in audioExt

    fun supportsThumbnail(path: String): Boolean {
        val ext = File(path.trim()).extension.lowercase()
        return ext in videoExt || ext in imageExt
    }
}
