/*
 * Holds an audio export's output path, sample rate and PCM byte count.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

data class CloudDownloadAudioExportResult(
    val outputPath: String,
    val sampleRate: Int,
    val pcmBytes: Long,
)
