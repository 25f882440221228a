/*
 * Holds the state from a PlaybackFile acknowledgement, which may be null.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsPlaybackFileAckResponse(
    val state: Int?
)
