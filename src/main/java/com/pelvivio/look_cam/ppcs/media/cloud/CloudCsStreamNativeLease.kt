package com.pelvivio.look_cam.ppcs.media.cloud

/**
 * Held while a native CSStream task runs; release frees the device's slot.
 */
interface CloudCsStreamNativeLease {
    fun release()
}
