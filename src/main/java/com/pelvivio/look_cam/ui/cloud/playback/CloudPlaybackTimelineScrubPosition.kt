/*
 * A scrub position held as a day offset plus a second.
 */
package com.pelvivio.look_cam.ui.cloud.playback

data class CloudPlaybackTimelineScrubPosition(
    val dayOffset: Int,
    val second: Int
)
