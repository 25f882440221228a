/*
 * Groups a file path, a parser id, the collected frames and the first frame, plus video and audio
 * parameters.
 */
package com.pelvivio.look_cam.ppcs.media.live

internal data class RecordingBootstrap(
    val filePath: String,
    val parserId: String,
    val frames: List<RecordVideoFrame>,
    val firstFrame: RecordVideoFrame,
    val videoType: Int,
    val outputWidth: Int,
    val outputHeight: Int,
    val audioType: Int,
    val sampleRate: Int
)
