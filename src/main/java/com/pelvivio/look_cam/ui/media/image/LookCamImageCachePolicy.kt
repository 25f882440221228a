/*
 * Holds the cache and decoding settings that an image loader is built from, with defaults for
 * each. The init block rejects out-of-range values when the object is constructed, so an invalid
 * policy can never exist.
 */
package com.pelvivio.look_cam.ui.media.image

data class LookCamImageCachePolicy(
    val memoryMaxSizePercent: Double = 0.15,
    val diskMaxSizeBytes: Long = 128L * 1024L * 1024L,
    val diskCacheDirectoryName: String = "lookcam_image_cache",
    val bitmapFactoryMaxParallelism: Int = 3,
    val respectHttpCacheHeaders: Boolean = true
) {
    init {
        // This is a fraction, not a percent: 0.15 passes, but 15.0 throws
        // IllegalArgumentException.
        require(memoryMaxSizePercent in 0.0..1.0) {
            "memoryMaxSizePercent must be in 0.0..1.0"
        }
        require(diskMaxSizeBytes > 0) {
            "diskMaxSizeBytes must be > 0"
        }
        require(diskCacheDirectoryName.isNotBlank()) {
            "diskCacheDirectoryName must not be blank"
        }
        require(bitmapFactoryMaxParallelism > 0) {
            "bitmapFactoryMaxParallelism must be > 0"
        }
    }
}
