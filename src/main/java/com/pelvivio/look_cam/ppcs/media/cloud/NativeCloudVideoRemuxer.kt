/*
 * Does the same input checks, output preparation and cleanup as the ffmpeg command-line remuxer,
 * but hands the conversion to a JNI function from the cloud_video_remux library. That function
 * returns the raw codec extension directly. An exception thrown by the native call or by the
 * output check deletes the partial MP4 and returns ProcessingFailed.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

import com.pelvivio.look_cam.common.log.Logger
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class NativeCloudVideoRemuxer(
    private val logger: Logger,
) : CloudVideoRemuxer {

    override suspend fun remuxToMp4(
        inputPath: String,
        outputPath: String,
        fallbackFrameRate: Int,
    ): CloudMediaOpResult<CloudVideoRemuxResult> = withContext(Dispatchers.IO) {
        val src = inputPath.trim()
        val dst = outputPath.trim()
        if (src.isBlank() || dst.isBlank()) {
            return@withContext CloudMediaOpResult.Failure(
                reason = CloudMediaFailureReason.InvalidInput(CloudMediaOperation.Remux),
            )
        }

        val inputFile = File(src)
        if (!inputFile.exists() || !inputFile.isFile || inputFile.length() <= 0L) {
            logger.w(TAG, "cloud.remux.skip.invalidInput input=$src")
            return@withContext CloudMediaOpResult.Failure(
                reason = CloudMediaFailureReason.InvalidInput(CloudMediaOperation.Remux),
            )
        }

        val outputFile = File(dst)
        outputFile.parentFile?.let { parent ->
            if (!parent.exists()) {
                parent.mkdirs()
            }
        }
        runCatching {
            if (outputFile.exists()) {
                outputFile.delete()
            }
        }

        runCatching {
            // The frame rate is clamped to 1..60 first, so 75 becomes 60. The returned string is
            // trimmed, lowercased and used as rawVideoExtension as is.
            val rawExtension = nativeRemuxToMp4(
                inputPath = src,
                outputPath = dst,
                fallbackFrameRate = fallbackFrameRate.coerceIn(1, 60),
            ).trim().lowercase()

            // A missing or zero-length output counts as failure even when the native call returned
            // normally.
            check(outputFile.exists() && outputFile.length() > 0L) { "output missing after remux" }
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
            runCatching { outputFile.delete() }
            CloudMediaOpResult.Failure(
                reason = CloudMediaFailureReason.ProcessingFailed(CloudMediaOperation.Remux),
            )
        }
    }

    /**
     * Implemented in native code; the caller requires it to leave a nonempty file at outputPath,
     * and its returned text becomes the raw extension.
     */
    private external fun nativeRemuxToMp4(
        inputPath: String,
        outputPath: String,
        fallbackFrameRate: Int,
    ): String

    private companion object {
        const val TAG = "CloudVideoRemuxer"

        /**
         * Runs when the class is first initialized, so the library is loaded before any instance
         * can call nativeRemuxToMp4.
         */
        init {
            System.loadLibrary("cloud_video_remux")
        }
    }
}
