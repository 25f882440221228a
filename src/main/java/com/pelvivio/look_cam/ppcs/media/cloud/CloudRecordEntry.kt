/*
 * Models one audio or video record entry with its payload bytes and timing fields. Both variants
 * override equals and hashCode so that two entries holding the same bytes in different arrays
 * compare equal. A data class alone compares ByteArray fields by identity. The two methods must
 * stay in step, so any field added to one has to be added to the other.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

internal sealed interface CloudRecordEntry {
    val sourceIndex: Int
    val rawTimestamp: Long
    val durationUsHint: Long
    val timestampUs: Long
    val data: ByteArray

    data class Audio(
        override val data: ByteArray,
        override val sourceIndex: Int,
        override val rawTimestamp: Long,
        override val durationUsHint: Long,
        override val timestampUs: Long,
    ) : CloudRecordEntry {
        // The payload is compared by content, not by array identity.
        override fun equals(other: Any?): Boolean =
            other is Audio &&
                sourceIndex == other.sourceIndex &&
                rawTimestamp == other.rawTimestamp &&
                durationUsHint == other.durationUsHint &&
                timestampUs == other.timestampUs &&
                data.contentEquals(other.data)

        /**
         * Folds the same fields that equals checks, using a multiplier of 31, and uses
         * contentHashCode so that equal byte contents give equal hashes.
         */
        override fun hashCode(): Int {
            var result = sourceIndex
            result = 31 * result + rawTimestamp.hashCode()
            result = 31 * result + durationUsHint.hashCode()
            result = 31 * result + timestampUs.hashCode()
            // The hash reads the array's current contents, so changing the bytes after the entry
            // is stored in a hash-based collection leaves the entry under a stale hash.
            result = 31 * result + data.contentHashCode()
            return result
        }
    }

    data class Video(
        override val data: ByteArray,
        val width: Int,
        val height: Int,
        val isKeyFrame: Boolean,
        val videoType: Int?,
        override val sourceIndex: Int,
        override val rawTimestamp: Long,
        override val durationUsHint: Long,
        override val timestampUs: Long,
    ) : CloudRecordEntry {
        // The payload is compared by content, not by array identity.
        override fun equals(other: Any?): Boolean =
            other is Video &&
                width == other.width &&
                height == other.height &&
                isKeyFrame == other.isKeyFrame &&
                videoType == other.videoType &&
                sourceIndex == other.sourceIndex &&
                rawTimestamp == other.rawTimestamp &&
                durationUsHint == other.durationUsHint &&
                timestampUs == other.timestampUs &&
                data.contentEquals(other.data)

        override fun hashCode(): Int {
            var result = width
            result = 31 * result + height
            // On the JVM, Boolean hashes to 1231 for true and 1237 for false.
            result = 31 * result + isKeyFrame.hashCode()
            // A null videoType hashes as 0, the same as an explicit 0. equals still tells the two
            // apart, and such a collision is permitted.
            result = 31 * result + (videoType ?: 0)
            result = 31 * result + sourceIndex
            result = 31 * result + rawTimestamp.hashCode()
            result = 31 * result + durationUsHint.hashCode()
            result = 31 * result + timestampUs.hashCode()
            result = 31 * result + data.contentHashCode()
            return result
        }
    }
}
