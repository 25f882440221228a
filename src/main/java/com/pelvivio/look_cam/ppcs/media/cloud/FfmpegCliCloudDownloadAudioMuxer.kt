/*
 * Muxes a video file and a WAV audio file into an MP4 by running the bundled ffmpeg binary as a
 * native process, then checks with ffprobe that the result really has an audio stream. muxToMp4
 * validates the inputs, clears any old output and runs the command on the IO dispatcher. Any
 * exception during the run becomes a ProcessingFailed result, and the partial output file is
 * deleted.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FfmpegCliCloudDownloadAudioMuxer(
    private val context: Context,
    private val logger: Logger
) : CloudDownloadAudioMuxer {
    override suspend fun muxToMp4(
        videoInputPath: String,
        audioWavPath: String,
        outputPath: String
    ): CloudMediaOpResult<CloudDownloadAudioMuxResult> = withContext(Dispatchers.IO) {
        val video = videoInputPath.trim()
        val audio = audioWavPath.trim()
        val output = outputPath.trim()
        // Paths are trimmed first, so a path made only of whitespace is rejected here as
        // InvalidInput, without a log line.
        if (video.isBlank() || audio.isBlank() || output.isBlank()) {
            return@withContext CloudMediaOpResult.Failure(CloudMediaFailureReason.InvalidInput(CloudMediaOperation.AudioMux))
        }
        val videoFile = File(video)
        val audioFile = File(audio)
        // A missing path, a directory or a zero-length file fails before any process is started.
        if (!videoFile.canReadNonEmptyFile()) {
            logger.w(TAG, "cloud.audio.mux.skip.invalidVideo input=$video")
            return@withContext CloudMediaOpResult.Failure(CloudMediaFailureReason.InvalidInput(CloudMediaOperation.AudioMux))
        }
        if (!audioFile.canReadNonEmptyFile()) {
            logger.w(TAG, "cloud.audio.mux.skip.invalidAudio input=$audio")
            return@withContext CloudMediaOpResult.Failure(CloudMediaFailureReason.InvalidInput(CloudMediaOperation.AudioMux))
        }

        val outFile = File(output)
        outFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        // Removing a leftover file keeps one from an earlier run from passing the existence and
        // size check after the mux. A failure to delete is ignored.
        runCatching { if (outFile.exists()) outFile.delete() }

        // Every exception thrown inside this block lands in the fold below. That includes the
        // error() calls for a bad exit, an empty output and a missing audio track.
        runCatching {
            val ffmpegBinary = resolveNativeBinary(context, "libffmpeg.so")
            // The directory holding libffmpeg.so is passed to every native run. If it has no
            // parent, requireNotNull throws, and the caller gets ProcessingFailed.
            val nativeLibDir = requireNotNull(ffmpegBinary.parentFile) { "missing native lib dir" }
            val ffprobeBinary = resolveNativeBinary(context, "libffprobe.so")
            // Takes the first video stream of input 0 and the first audio stream of input 1. Video
            // is copied without re-encoding and audio is encoded to AAC. -shortest ends the output
            // at the shorter input, and +faststart moves the index to the front of the file.
            val args = listOf(
                ffmpegBinary.absolutePath,
                "-i", video,
                "-i", audio,
                "-map", "0:v:0",
                "-map", "1:a:0",
                "-c:v", "copy",
                "-c:a", "aac",
                "-shortest",
                "-movflags", "+faststart",
                output
            )
            logger.i(TAG, "cloud.audio.mux.exec.start video=${videoFile.name} audio=${audioFile.name} output=${outFile.name}")
            val result = executeNativeCli(args, nativeLibDir)
            if (result.exitCode != 0) {
                error("ffmpeg exit=${result.exitCode} stderr=${result.stderr.preview()} stdout=${result.stdout.preview()}")
            }
            if (!outFile.exists() || outFile.length() <= 0L) {
                error("output missing after mux")
            }
            // A zero exit code and a non-empty file do not prove that audio was written, so
            // ffprobe confirms it.
            if (!hasAudioTrack(ffprobeBinary, outFile, nativeLibDir)) {
                error("output missing audio track after mux")
            }
            logger.i(
                TAG,
                "cloud.audio.mux.success video=${videoFile.name} audio=${audioFile.name} output=${outFile.name} size=${outFile.length()}"
            )
            CloudDownloadAudioMuxResult(outFile.absolutePath)
        }.fold(
            onSuccess = { CloudMediaOpResult.Success(it) },
            onFailure = { error ->
                logger.w(
                    TAG,
                    "cloud.audio.mux.failed video=${videoFile.name} audio=${audioFile.name} output=${outFile.name}",
                    error
                )
                runCatching { outFile.delete() }
                CloudMediaOpResult.Failure(
                    CloudMediaFailureReason.ProcessingFailed(CloudMediaOperation.AudioMux)
                )
            }
        )
    }

    // Probes the output with ffprobe and reports whether any of its streams is audio.
    private fun hasAudioTrack(
        ffprobeBinary: File,
        outputFile: File,
        nativeLibDir: File
    ): Boolean {
        val probeArgs = listOf(
            ffprobeBinary.absolutePath,
            "-v", "error",
            "-show_entries", "stream=codec_type",
            "-of", "default=noprint_wrappers=1:nokey=1",
            outputFile.absolutePath
        )
        // If the probe cannot be launched, this returns false, and muxToMp4 then treats the mux as
        // failed.
        val result = runCatching {
            executeNativeCli(probeArgs, nativeLibDir)
        }.getOrElse { error ->
            logger.w(TAG, "cloud.audio.mux.probe.failed output=${outputFile.name}", error)
            return false
        }
        if (result.exitCode != 0) {
            logger.w(
                TAG,
                "cloud.audio.mux.probe.nonzero output=${outputFile.name} exit=${result.exitCode} stderr=${result.stderr.preview()}"
            )
            return false
        }
        // ffprobe prints one codec_type per stream, one per line. For example, "video\naudio\n"
        // yields true and "video\n" yields false.
        return result.stdout
            .lineSequence()
            .map { it.trim().lowercase(Locale.US) }
            .any { it == "audio" }
    }

    /**
     * A path that exists but is a directory, or a file of 0 bytes, returns false.
     */
    private fun File.canReadNonEmptyFile(): Boolean {
        return exists() && isFile && length() > 0L
    }

    companion object {
        private const val TAG = "CloudAudioMuxer"
    }
}
