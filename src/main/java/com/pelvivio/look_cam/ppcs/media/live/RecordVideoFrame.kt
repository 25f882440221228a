/*
 * Carries one video frame's bytes with its width, height, key-frame flag and timestamp. Equality
 * and hashing are written out by hand because the data-class defaults would treat the byte array
 * by reference.
 */
package com.pelvivio.look_cam.ppcs.media.live

internal data class RecordVideoFrame(
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val isKeyFrame: Boolean,
    val timestampUs: Long
) {
    // Compares the frame bytes by content, not by array reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as RecordVideoFrame

        if (width != other.width) return false
        if (height != other.height) return false
        if (isKeyFrame != other.isKeyFrame) return false
        if (timestampUs != other.timestampUs) return false
        // The byte-by-byte check runs last, so cheaper field mismatches reject first.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Combines the same five fields that equals checks, with a multiplier of 31. contentHashCode
     * makes frames with equal content hash the same.
     */
    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + isKeyFrame.hashCode()
        result = 31 * result + timestampUs.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
