/*
 * Playback action codes numbered 1 to 5; none of them uses 0.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsPlaybackControl {
    const val PLAY = 1
    const val PAUSE = 2
    const val RESUME = 3
    const val SEEK = 4
    const val STOP = 5
}
