/*
 * Contract for combining a video file and a WAV audio file into an MP4.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

interface CloudDownloadAudioMuxer {
    suspend fun muxToMp4(
        videoInputPath: String,
        audioWavPath: String,
        outputPath: String,
    ): CloudMediaOpResult<CloudDownloadAudioMuxResult>
}
