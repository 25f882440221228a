package com.pelvivio.look_cam.repository.cloud

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ppcs.media.cloud.CloudMediaOpResult
import com.pelvivio.look_cam.ppcs.media.cloud.CloudVideoRemuxer
import java.io.File

/**
 * Turns one cloud file into a local MP4. It signs a URL, downloads to a temp file, renames it,
 * remuxes it to MP4, keeps the raw stream beside it, runs the audio finalize step and writes a
 * meta file.
 */
class NetworkCloudRepository(
    private val context: Context,
    private val logger: Logger,
    private val cloudVideoRemuxer: CloudVideoRemuxer,
) : BaseRepository(), CloudRepository {

    private companion object {
        private const val TAG = "CloudRepository"
    }

    override suspend fun getCloudFileSignedUrl(
        deviceId: String,
        fileId: Int,
    ): AppResult<CloudSignedUrl> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        // A blank device id or a fileId of zero or less is rejected before any network call.
        if (normalizedDeviceId.isBlank() || fileId <= 0) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            val body = getApi().getDownPresignedUrl(
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            // A null or whitespace-only URL becomes a failure, so a Success never carries an empty
            // URL.
            val url = body.fileUrl?.trim().orEmpty()
            if (url.isBlank()) {
                AppResult.Error(message = UiText.Resource(R.string.global_operation_failed))
            } else {
                // A negative fileSize from the server is clamped to 0 before it is passed on as
                // the expected download size.
                AppResult.Success(
                    CloudSignedUrl(
                        url = url,
                        fileSize = body.fileSize.coerceAtLeast(0L),
                    )
                )
            }
        }
    }

    override suspend fun downloadCloudVideo(
        deviceId: String,
        fileId: Int,
        displayName: String,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit,
    ): AppResult<String> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank() || fileId <= 0) {
            return AppResult.Error(
                message = UiText.Resource(R.string.live_view_error_command_failed),
            )
        }
        return safeCallResult {
            val signedUrl = getCloudFileSignedUrl(
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            // A signing error is returned as is, keeping its own message.
            val signedUrlData = when (signedUrl) {
                is AppResult.Error -> return@safeCallResult signedUrl
                is AppResult.Success -> signedUrl.data
            }
            // The result of mkdirs is ignored. If the directory cannot be created, the failure
            // shows up later as a download or rename error.
            val videoDir = File(CacheRootPath.get(context), "Video").apply {
                if (!exists()) {
                    mkdirs()
                }
            }
            val targetFile = cloudVideoTargetFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            val tempFile = cloudVideoTempFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            val remuxedOutput = cloudVideoRemuxedTargetFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
            )
            // Cancellation is checked again after every stage. Each stage label passed to the
            // cancel or cleanup helpers names the point where the attempt stopped.
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "before_download",
                )
            }
            // This drops a leftover temp file from an earlier attempt so the download starts from
            // an empty file. A failed delete is ignored.
            runCatching { if (tempFile.exists()) tempFile.delete() }

            val downloadResult = downloadUrlToFile(
                url = signedUrlData.url,
                tempFile = tempFile,
                isCanceled = isCanceled,
                onProgress = onProgress,
                expectedTotalBytes = signedUrlData.fileSize,
            )
            if (downloadResult is AppResult.Error) {
                // Artifacts are cleaned up only when the error comes from cancellation. Any other
                // download error is returned without cleanup.
                if (isCanceled() || downloadResult.isCanceledCloudDownload()) {
                    cleanupCloudDownloadAttemptArtifacts(
                        remuxedOutput = remuxedOutput,
                        deviceId = normalizedDeviceId,
                        fileId = fileId,
                        stage = "download",
                    )
                }
                return@safeCallResult downloadResult
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_download",
                )
            }

            // This clears any earlier raw file at the target name before the rename. A failed
            // delete is not reported here and can only show up as a failed rename.
            if (targetFile.exists()) {
                runCatching { targetFile.delete() }
            }
            // An exception thrown by renameTo is counted as a failed rename instead of escaping.
            val renamedRaw = runCatching { tempFile.renameTo(targetFile) }.getOrDefault(false)
            if (!renamedRaw) {
                cleanupCloudDownloadAttemptArtifacts(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "raw_rename",
                )
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_failed),
                )
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_raw_rename",
                )
            }
            // The remuxer reads the renamed raw file, not the temp file, which no longer exists
            // after a successful rename.
            val remuxResult = cloudVideoRemuxer.remuxToMp4(
                inputH264 = targetFile.absolutePath,
                outputMp4 = remuxedOutput.absolutePath,
            )
            val remuxMeta = when (remuxResult) {
                is CloudMediaOpResult.Success -> remuxResult.value
                is CloudMediaOpResult.Failure -> {
                    cleanupCloudDownloadAttemptArtifacts(
                        remuxedOutput = remuxedOutput,
                        deviceId = normalizedDeviceId,
                        fileId = fileId,
                        stage = "remux",
                    )
                    // If the job was canceled while the remux failed, the cancel message is
                    // reported instead of the remux reason.
                    if (isCanceled()) {
                        return@safeCallResult AppResult.Error(
                            message = UiText.Resource(R.string.cloudsd_download_canceled),
                        )
                    }
                    return@safeCallResult AppResult.Error(
                        message = remuxResult.reason.toUiMessage(),
                    )
                }
            }

            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_remux",
                )
            }
            // Keep the downloaded raw stream next to the remuxed output, named by its detected extension.
            val rawVideoTargetFile = cloudVideoRawFile(
                dir = videoDir,
                deviceId = normalizedDeviceId,
                fileId = fileId,
                rawExtension = remuxMeta.rawVideoExtension.ifBlank { "h264" },
            )
            if (rawVideoTargetFile.exists()) {
                runCatching { rawVideoTargetFile.delete() }
            }
            // After this move the raw stream lives only under rawVideoTargetFile. targetFile no
            // longer exists from here on.
            val renamedRawVideo = runCatching { targetFile.renameTo(rawVideoTargetFile) }.getOrDefault(false)
            if (!renamedRawVideo) {
                cleanupCloudDownloadAttemptArtifacts(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "sidecar_rename",
                )
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_failed),
                )
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_sidecar_rename",
                )
            }
            // Only a positive timestamp is applied to the files, and the result of setLastModified
            // is ignored. The finalize step still receives the unfiltered lastModifiedMs.
            val targetLastModifiedMs = lastModifiedMs?.takeIf { it > 0L }
            if (targetLastModifiedMs != null) {
                rawVideoTargetFile.setLastModified(targetLastModifiedMs)
                remuxedOutput.setLastModified(targetLastModifiedMs)
            }
            val finalizeResult = tryFinalizeCloudVideoWithAudio(
                deviceId = normalizedDeviceId,
                fileId = fileId,
                videoOutputFile = remuxedOutput,
                messageTimestampMs = lastModifiedMs,
                isCanceled = isCanceled,
            )
            // The finalized output can be a different file from remuxedOutput. That file is the
            // one logged and returned.
            val finalizedVideoPath = when (finalizeResult) {
                is AppResult.Error -> {
                    cleanupCloudDownloadAttemptArtifacts(
                        remuxedOutput = remuxedOutput,
                        deviceId = normalizedDeviceId,
                        fileId = fileId,
                        stage = "audio_finalize",
                    )
                    return@safeCallResult finalizeResult
                }

                is AppResult.Success -> finalizeResult.data.outputFile
            }
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_audio_finalize",
                )
            }
            // The meta file is written only after the video output is final, and it records the
            // audio export status and failure message.
            writeCloudVideoMeta(
                metaFile = cloudVideoMetaFile(
                    dir = videoDir,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                ),
                displayName = displayName,
                audioExportStatus = finalizeResult.data.metaAudioExportStatus,
                audioExportFailureMessage = finalizeResult.data.metaAudioExportFailureMessage,
            )
            if (isCanceled()) {
                return@safeCallResult canceledCloudDownloadResult(
                    remuxedOutput = remuxedOutput,
                    deviceId = normalizedDeviceId,
                    fileId = fileId,
                    stage = "after_meta",
                )
            }
            logger.i(
                TAG,
                "cloud.download.success deviceId=$normalizedDeviceId " +
                    "fileId=$fileId raw=${rawVideoTargetFile.name} output=${finalizedVideoPath.name} audioStatus=${finalizeResult.data.metaAudioExportStatus}",
            )
            AppResult.Success(finalizedVideoPath.absolutePath)
        }
    }
}
