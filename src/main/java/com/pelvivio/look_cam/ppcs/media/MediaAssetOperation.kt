/*
 * Lists the media operations that a failure reason can name.
 */
package com.pelvivio.look_cam.ppcs.media

enum class MediaAssetOperation {
    Capture,
    StartRecording,
    StopRecording,
}
