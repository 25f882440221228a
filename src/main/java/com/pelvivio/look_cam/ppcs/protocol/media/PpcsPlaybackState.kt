/*
 * Integer codes for playback success, a failed start and reaching the end.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

internal object PpcsPlaybackState {
    const val RESULT_SUCCESS = 0
    const val START_FAILED = -1
    const val ENDED = 4
}
