package com.pelvivio.look_cam.ppcs.media.cloud

/**
 * Rewraps a raw cloud video stream (H.264/H.265 elementary stream) into an MP4 container without
 * re-encoding. fallbackFrameRate gives timing to streams that carry none.
 */
interface CloudVideoRemuxer {
    suspend fun remuxToMp4(
        inputPath: String,
        outputPath: String,
        fallbackFrameRate: Int = DEFAULT_FALLBACK_FRAME_RATE,
    ): CloudMediaOpResult<CloudVideoRemuxResult>

    companion object {
        const val DEFAULT_FALLBACK_FRAME_RATE = 15
    }
}

/** The written MP4 and the extension (h264/h265) the raw input was found to have. */
data class CloudVideoRemuxResult(
    val mp4FilePath: String,
    val rawVideoExtension: String,
)

/** Exit code and captured output of one finished native CLI run. */
internal data class ProcessResult(
    val exitCode: Int,
    val stdout: String,
    val stderr: String,
)
