/*
 * Holds a device id, password, remote path and a start position that defaults to zero.
 */
package com.pelvivio.look_cam.ppcs.media.live

data class PlaybackFileConfig(
    val virtualDeviceId: String,
    val password: String,
    val remotePath: String,
    val startPos: Long = 0L
)
