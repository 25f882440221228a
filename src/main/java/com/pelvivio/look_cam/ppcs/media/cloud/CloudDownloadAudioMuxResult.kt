/*
 * Holds the output path of a finished audio-to-MP4 mux.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

data class CloudDownloadAudioMuxResult(
    val outputPath: String,
)
