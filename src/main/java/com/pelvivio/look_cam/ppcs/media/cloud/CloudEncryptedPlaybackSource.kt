/*
 * One playback source, given by URL or local path, with duration and timestamps.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

data class CloudEncryptedPlaybackSource(
    val url: String? = null,
    val localFilePath: String? = null,
    val durationMs: Long = 0L,
    val timestampBeginSeconds: Long = 0L,
    val timestampEndSeconds: Long = 0L,
)
