/*
 * Holds the cache limit in kilobytes, 32 MB by default, and rejects non-positive values.
 */
package com.pelvivio.look_cam.ui.media.thumbnail

/**
 * 本地媒体缩略图缓存策略
 *
 * 使用固定的内存缓存上限（KB）
 */
data class LocalMediaThumbnailCachePolicy(
    val memoryMaxSizeKb: Int = 32 * 1024
) {
    init {
        require(memoryMaxSizeKb > 0) {
            "memoryMaxSizeKb must be > 0"
        }
    }
}
