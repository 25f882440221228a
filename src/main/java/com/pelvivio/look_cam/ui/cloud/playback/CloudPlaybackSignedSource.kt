/*
 * Pairs a playback URL with the begin and end seconds it covers.
 */
package com.pelvivio.look_cam.ui.cloud.playback

internal data class CloudPlaybackSignedSource(
    val url: String,
    val beginSeconds: Long,
    val endSeconds: Long,
)
