/*
 * Holds one YUV420p image with its width and height. Equality and hashing follow the content of
 * the pixel bytes.
 */
package com.pelvivio.look_cam.ppcs.media.live

internal data class SnapshotFrame(
    val yuv420p: ByteArray,
    val width: Int,
    val height: Int
) {
    // Compares the pixel bytes by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SnapshotFrame

        if (width != other.width) return false
        if (height != other.height) return false
        // The pixel comparison runs only after width and height match.
        if (!yuv420p.contentEquals(other.yuv420p)) return false

        return true
    }

    /**
     * Folds in width, height and the content hash of the pixels, which keeps it consistent with
     * equals.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + yuv420p.contentHashCode()
        return result
    }
}
