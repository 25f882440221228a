/*
 * Chooses the decoder and the key prefix for a local media file.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

/**
 * 本地媒体缩略图类型
 */
internal enum class LocalMediaThumbnailKind {
    Image,
    Video
}
