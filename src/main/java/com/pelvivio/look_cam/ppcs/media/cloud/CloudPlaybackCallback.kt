/*
 * Receives playback events. Implementers must supply onFirstFrame, onError and onConnecting, while
 * the other three methods do nothing by default.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

interface CloudPlaybackCallback {
    fun onFirstFrame()
    fun onPlaybackDisplayTimestamp(timestampMs: Long) {}
    fun onPlaybackProgress(positionMs: Long, durationMs: Long) {}
    fun onPlaybackEnded() {}
    fun onError(reason: CloudPlaybackFailureReason)
    fun onConnecting()
}
