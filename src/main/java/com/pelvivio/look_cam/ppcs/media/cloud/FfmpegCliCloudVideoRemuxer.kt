/*
 * Converts a raw video file into an MP4 by running a bundled ffmpeg executable with a video stream
 * copy, then runs a bundled ffprobe on the same input to name the raw codec. Input checks come
 * first and return InvalidInput. Everything after output preparation runs inside one runCatching,
 * so a nonzero exit, a missing output or any thrown error deletes the partial MP4 and yields
 * ProcessingFailed. The probe runs only after the MP4 is confirmed, and it cannot turn a success
 * into a failure because it falls back to h264.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FfmpegCliCloudVideoRemuxer(
    private val context: Context,
    private val logger: Logger,
) : CloudVideoRemuxer {

    /**
     * Runs on Dispatchers.IO because the work is file checks and external command runs.
     */
    override suspend fun remuxToMp4(
        inputPath: String,
        outputPath: String,
        fallbackFrameRate: Int,
    ): CloudMediaOpResult<CloudVideoRemuxResult> = withContext(Dispatchers.IO) {
        val src = inputPath.trim()
        val dst = outputPath.trim()
        // Paths are trimmed first, so a path made only of spaces counts as blank and fails without
        // a log line.
        if (src.isBlank() || dst.isBlank()) {
            return@withContext CloudMediaOpResult.Failure(
                reason = CloudMediaFailureReason.InvalidInput(CloudMediaOperation.Remux),
            )
        }

        val inputFile = File(src)
        // An existing but zero-length input is rejected the same way as a missing one, and this
        // case is logged with the full path.
        if (!inputFile.exists() || !inputFile.isFile || inputFile.length() <= 0L) {
            logger.w(TAG, "cloud.remux.skip.invalidInput input=$src")
            return@withContext CloudMediaOpResult.Failure(
                reason = CloudMediaFailureReason.InvalidInput(CloudMediaOperation.Remux),
            )
        }

        val outputFile = File(dst)
        // The result of mkdirs is ignored; if the directory cannot be made, the failure shows up
        // later as a failed run or a missing output.
        outputFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        // A stale output is removed before the run, so the size check after ffmpeg reflects this
        // run and not an earlier file.
        runCatching {
            if (outputFile.exists()) {
                outputFile.delete()
            }
        }

        runCatching {
            val ffmpegBinary = resolveNativeBinary(context, "libffmpeg.so")
            val ffprobeBinary = resolveNativeBinary(context, "libffprobe.so")
            // The directory holding libffmpeg.so is passed to each command run as nativeLibDir; a
            // File with no parent throws, which ends in ProcessingFailed.
            val nativeLibDir = ffmpegBinary.parentFile
                ?: throw IllegalArgumentException("missing native lib dir")
            // The rate is clamped to 1..60 and passed as text; for example, 0 becomes "1" and 120
            // becomes "60".
            val frameRate = fallbackFrameRate.coerceIn(1, 60).toString()

            // The frame rate is given as an input option so raw streams without timing get one.
            val command = listOf(
                ffmpegBinary.absolutePath,
                "-fflags",
                "+genpts",
                "-r",
                frameRate,
                "-i",
                src,
                "-c:v",
                "copy",
                "-movflags",
                "+faststart",
                dst,
            )

            logger.i(
                TAG,
                "cloud.remux.exec.start input=${inputFile.name} output=${outputFile.name} cmd=${command.joinToString(" ")}",
            )

            val result = executeNativeCli(command, nativeLibDir)
            // A nonzero exit throws with a message built from the exit code and previews of stderr
            // and stdout, and the catch below logs it.
            check(result.exitCode == 0) {
                buildString {
                    append("ffmpeg exit=")
                    append(result.exitCode)
                    append(" stderr=")
                    append(result.stderr.preview())
                    append(" stdout=")
                    append(result.stdout.preview())
                }
            }
            // An exit code of 0 is not enough; the output must also exist and be nonempty.
            check(outputFile.exists() && outputFile.length() > 0L) { "output missing after remux" }

            val rawExtension = inferRawVideoExtension(
                ffprobeBinary = ffprobeBinary,
                inputPath = src,
                nativeLibDir = nativeLibDir,
            )

            logger.i(
                TAG,
                "cloud.remux.success input=${inputFile.name} output=${outputFile.name} rawExt=$rawExtension size=${outputFile.length()}",
            )

            CloudMediaOpResult.Success(
                value = CloudVideoRemuxResult(
                    mp4FilePath = outputFile.absolutePath,
                    rawVideoExtension = rawExtension,
                ),
            )
        }.getOrElse { error ->
            logger.w(TAG, "cloud.remux.failed input=${inputFile.name} output=${outputFile.name}", error)
            // Removes any partial MP4 so a half-built file is not left at outputPath.
            runCatching { outputFile.delete() }
            CloudMediaOpResult.Failure(
                reason = CloudMediaFailureReason.ProcessingFailed(CloudMediaOperation.Remux),
            )
        }
    }

    /**
     * Asks ffprobe for the codec_name of the first video stream, printed as a bare value, and maps
     * it to a raw file extension. A nonzero exit or a thrown error is logged and yields h264.
     */
    private fun inferRawVideoExtension(
        ffprobeBinary: File,
        inputPath: String,
        nativeLibDir: File,
    ): String {
        val probeCommand = listOf(
            ffprobeBinary.absolutePath,
            "-v",
            "error",
            "-select_streams",
            "v:0",
            "-show_entries",
            "stream=codec_name",
            "-of",
            "default=noprint_wrappers=1:nokey=1",
            inputPath,
        )

        return runCatching {
            executeNativeCli(probeCommand, nativeLibDir)
        }.map { result ->
            if (result.exitCode != 0) {
                logger.w(
                    TAG,
                    "cloud.remux.probe.nonzero input=${File(inputPath).name} exit=${result.exitCode} stderr=${result.stderr.preview()}",
                )
                RAW_EXTENSION_H264
            } else {
                // Takes the first nonblank line, trimmed and lowercased with Locale.US; for
                // example, "HEVC" gives "hevc", which maps to h265, while empty output gives "",
                // which maps to h264.
                val codec = result.stdout
                    .lineSequence()
                    .map { it.trim().lowercase(Locale.US) }
                    .firstOrNull { it.isNotBlank() }
                    .orEmpty()
                if (codec == "hevc" || codec == "h265") RAW_EXTENSION_H265 else RAW_EXTENSION_H264
            }
        }.getOrElse { error ->
            logger.w(TAG, "cloud.remux.probe.failed input=${File(inputPath).name}", error)
            RAW_EXTENSION_H264
        }
    }

    private companion object {
        const val TAG = "CloudVideoRemuxer"
        const val RAW_EXTENSION_H264 = "h264"
        const val RAW_EXTENSION_H265 = "h265"
    }
}
