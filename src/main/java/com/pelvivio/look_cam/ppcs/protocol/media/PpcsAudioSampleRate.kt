package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsAudioSampleRate {
    const val HZ_8K = 8000

    /**
     * Callback uses sample-rate index, not a direct Hz value.
     * 0 => 8000Hz, 1 => 16000Hz, 2 => 32000Hz.
     */
    const val INDEX_8K = 0
    const val HZ_16K = 16000
    const val INDEX_16K = 1
    const val HZ_32K = 32000
    const val INDEX_32K = 2

    const val DEFAULT_HZ: Int = HZ_8K

    /**
     * Returns null for any index outside 0..2, so callers choose their own fallback, e.g.
     * DEFAULT_HZ (8000).
     */
    fun fromCallbackIndex(index: Int): Int? =
        when (index) {
            INDEX_8K -> HZ_8K
            INDEX_16K -> HZ_16K
            INDEX_32K -> HZ_32K
            else -> null
        }
}
