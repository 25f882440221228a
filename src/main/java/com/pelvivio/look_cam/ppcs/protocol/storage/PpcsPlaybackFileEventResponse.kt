/*
 * Holds a PlaybackFile event, with a state that may be null and a result that is never null.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsPlaybackFileEventResponse(
    val state: Int?,
    val result: Int
)
