/*
 * Holds one compressed video frame with its source index, size, key-frame flag and timing. It
 * overrides equality so that two frames with equal fields and equal bytes match even when they
 * hold different array instances.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

internal data class CloudCompressedVideoFrame(
    val sourceIndex: Int,
    val data: ByteArray,
    val width: Int,
    val height: Int,
    val isKeyFrame: Boolean,
    val frameNum: Long,
    val timestamp: Long,
    val durationMs: Long,
) {
    // Compares the frame bytes by content rather than by array identity.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Requires the exact same runtime class before any field is compared.
        if (javaClass != other?.javaClass) return false

        other as CloudCompressedVideoFrame

        if (sourceIndex != other.sourceIndex) return false
        if (width != other.width) return false
        if (height != other.height) return false
        if (isKeyFrame != other.isKeyFrame) return false
        if (frameNum != other.frameNum) return false
        if (timestamp != other.timestamp) return false
        if (durationMs != other.durationMs) return false
        // The byte comparison runs last because it scans the whole array, after the cheap scalar
        // checks have had a chance to reject.
        if (!data.contentEquals(other.data)) return false

        return true
    }

    /**
     * Folds the fields in the same order that equals checks them, and hashes the bytes by content
     * so that frames equal under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = sourceIndex
        result = 31 * result + width
        result = 31 * result + height
        result = 31 * result + isKeyFrame.hashCode()
        result = 31 * result + frameNum.hashCode()
        result = 31 * result + timestamp.hashCode()
        result = 31 * result + durationMs.hashCode()
        result = 31 * result + data.contentHashCode()
        return result
    }
}
