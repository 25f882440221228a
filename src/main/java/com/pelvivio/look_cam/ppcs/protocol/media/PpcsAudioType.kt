package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsAudioType {
    /** Callback type index: 0 => g711a. */
    const val G711A = 0

    /** Callback type index: 1 => pcm. */
    const val PCM = 1

    /** Callback type index: 2 => aac. */
    const val AAC = 2

    /** Callback type index: 3 => g711u. */
    const val G711U = 3

    /**
     * Legacy default.
     * Used when unknown type index is received from callback.
     */
    const val LEGACY_DEFAULT = PCM

    /**
     * Known indices 0..3 pass through unchanged. Null or any other value, e.g. 7, becomes PCM (1).
     */
    fun normalizeOrLegacyDefault(value: Int?): Int =
        when (value) {
            G711A -> G711A
            PCM -> PCM
            AAC -> AAC
            G711U -> G711U
            else -> LEGACY_DEFAULT
        }
}
