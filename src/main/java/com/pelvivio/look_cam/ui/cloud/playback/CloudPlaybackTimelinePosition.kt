/*
 * A day string paired with a second within that day.
 */
package com.pelvivio.look_cam.ui.cloud.playback

data class CloudPlaybackTimelinePosition(
    val day: String,
    val second: Int,
)
