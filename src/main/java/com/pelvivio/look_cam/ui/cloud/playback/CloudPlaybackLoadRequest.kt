/*
 * Describes one request to load a day of cloud playback, tagged with a token.
 */
package com.pelvivio.look_cam.ui.cloud.playback

data class CloudPlaybackLoadRequest(
    val day: String,
    val showLoading: Boolean,
    val isRefresh: Boolean,
    val bypassCache: Boolean,
    val token: Long
)
