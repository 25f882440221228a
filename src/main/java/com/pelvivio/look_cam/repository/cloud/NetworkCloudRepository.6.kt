package com.pelvivio.look_cam.repository.cloud

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.datasource.media.CloudDownloadedVideoArtifacts
import java.io.File
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.serialization.json.Json

class NetworkCloudRepository(
    private val context: Context,
    private val logger: Logger,
    private val cloudVideoMetaJson: Json,
) : BaseRepository(), CloudRepository {

    override fun getDownloadedCloudVideoPath(deviceId: String, fileId: Int): String? {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        // File ids must be positive, and a blank normalized device id never matches a file.
        if (normalizedDeviceId.isBlank() || fileId <= 0) return null
        val dir = File(CacheRootPath.get(context), "Video")
        val target = cloudVideoRemuxedTargetFile(dir, normalizedDeviceId, fileId)
        if (!target.exists()) return null
        // A zero-length file is treated as not downloaded.
        if (target.length() <= 0L) return null
        // A leftover raw MP4 from the older layout does not count as a finished download, even
        // when it sits at the expected path.
        if (CloudDownloadedVideoArtifacts.isLegacyRawMp4(target)) return null
        return target.absolutePath
    }

    override fun listDownloadedCloudVideos(deviceId: String): List<DownloadedCloudVideo> {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank()) return emptyList()
        val dir = File(CacheRootPath.get(context), "Video")
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        val prefix = "$normalizedDeviceId-cloud-"
        return dir.listFiles()
            ?.asSequence()
            ?.filter { file ->
                file.isFile &&
                    file.extension.equals("mp4", ignoreCase = true) &&
                    !CloudDownloadedVideoArtifacts.isLegacyRawMp4(file)
            }
            ?.mapNotNull { file ->
                val baseName = file.nameWithoutExtension
                // Files must be named "<deviceId>-cloud-<fileId>.mp4". For example,
                // "abc-cloud-42.mp4" gives file id 42, and a suffix that is not an integer is
                // skipped.
                if (!baseName.startsWith(prefix)) return@mapNotNull null
                val fileId = baseName.removePrefix(prefix).toIntOrNull() ?: return@mapNotNull null
                val meta = readCloudVideoMeta(cloudVideoMetaFile(dir, normalizedDeviceId, fileId))
                val rawFile = findCloudVideoRawFile(dir, normalizedDeviceId, fileId)
                DownloadedCloudVideo(
                    fileId = fileId,
                    localPath = file.absolutePath,
                    displayDate = meta?.displayName?.takeIf { it.isNotBlank() } ?: file.name,
                    lastModified = file.lastModified(),
                    sizeBytes = file.length().coerceAtLeast(0L),
                    rawLocalPath = rawFile?.absolutePath,
                    audioExportStatus = meta?.audioExportStatus.toDownloadedAudioExportStatus(),
                    audioExportFailureMessage = meta?.audioExportFailureMessage?.takeIf { it.isNotBlank() },
                )
            }
            ?.sortedByDescending { it.lastModified }
            ?.toList()
            .orEmpty()
    }

    override fun deleteDownloadedCloudVideo(deviceId: String, fileId: Int): Boolean {
        val normalizedDeviceId = normalizeDeviceId(deviceId)
        if (normalizedDeviceId.isBlank() || fileId <= 0) return false
        val target = cloudVideoRemuxedTargetFile(
            dir = File(CacheRootPath.get(context), "Video"),
            deviceId = normalizedDeviceId,
            fileId = fileId,
        )
        // A missing target counts as already deleted, so repeated deletes report success.
        if (!target.exists()) return true
        val result = CloudDownloadedVideoArtifacts.deleteTargetAndSidecars(target)
        return result.isSuccess
    }

    private fun cloudVideoTargetFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.download")
    }

    private fun cloudVideoRemuxedTargetFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.mp4")
    }

    private fun cloudVideoTempFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.temp")
    }

    private fun cloudVideoMetaFile(dir: File, deviceId: String, fileId: Int): File {
        return File(dir, "$deviceId-cloud-$fileId.meta")
    }

    private fun cloudVideoRawFile(dir: File, deviceId: String, fileId: Int, rawExtension: String): File {
        // The root locale keeps lowercasing stable regardless of the device language.
        val normalizedExt = rawExtension.lowercase(Locale.ROOT)
        return File(dir, "$deviceId-cloud-$fileId.$normalizedExt")
    }

    private fun findCloudVideoRawFile(dir: File, deviceId: String, fileId: Int): File? {
        // The first existing, non-empty file in this order wins when more than one raw extension
        // is present.
        return listOf("h264", "h265", "hevc", "264", "265")
            .asSequence()
            .map { ext -> cloudVideoRawFile(dir, deviceId, fileId, ext) }
            .firstOrNull { it.exists() && it.isFile && it.length() > 0L }
    }

    private fun canceledCloudDownloadResult(
        remuxedOutput: File,
        deviceId: String,
        fileId: Int,
        stage: String,
    ): AppResult.Error {
        cleanupCloudDownloadAttemptArtifacts(
            remuxedOutput = remuxedOutput,
            deviceId = deviceId,
            fileId = fileId,
            stage = stage,
        )
        return AppResult.Error(message = UiText.Resource(R.string.cloudsd_download_canceled))
    }

    private fun cleanupCloudDownloadAttemptArtifacts(
        remuxedOutput: File,
        deviceId: String,
        fileId: Int,
        stage: String,
    ) {
        // A failed cleanup is only logged, and the caller's result is not changed.
        val result = CloudDownloadedVideoArtifacts.deleteTargetAndSidecars(remuxedOutput)
        if (!result.isSuccess) {
            logger.w(
                "CloudRepository",
                "cloud.download.cleanup.failed deviceId=$deviceId fileId=$fileId stage=$stage files=${result.failedFiles.joinToString(",") { it.name }}",
            )
        }
    }

    private fun AppResult.Error.isCanceledCloudDownload(): Boolean {
        // A canceled download is recognized only when the error carries the same resource that
        // canceledCloudDownloadResult builds, so both places must keep using one string id.
        return message == UiText.Resource(R.string.cloudsd_download_canceled)
    }

    private fun writeCloudVideoMeta(
        metaFile: File,
        displayName: String?,
        audioExportStatus: String? = null,
        audioExportFailureMessage: String? = null,
    ) {
        val normalizedDisplayName = displayName?.trim().orEmpty()
        val normalizedAudioStatus = audioExportStatus?.trim().orEmpty()
        val normalizedFailureMessage = audioExportFailureMessage?.trim().orEmpty()
        // When there is nothing to store, the meta file is removed rather than written empty, so
        // readCloudVideoMeta returns null.
        if (
            normalizedDisplayName.isBlank() &&
            normalizedAudioStatus.isBlank() &&
            normalizedFailureMessage.isBlank()
        ) {
            if (metaFile.exists()) runCatching { metaFile.delete() }
            return
        }
        val payload = CloudVideoMetaPayload(
            displayName = normalizedDisplayName.takeIf { it.isNotBlank() },
            audioExportStatus = normalizedAudioStatus.takeIf { it.isNotBlank() },
            audioExportFailureMessage = normalizedFailureMessage.takeIf { it.isNotBlank() },
        )
        // A failed write is ignored, and the listing then falls back to the file name.
        runCatching {
            metaFile.writeText(
                text = cloudVideoMetaJson.encodeToString(CloudVideoMetaPayload.serializer(), payload),
                charset = Charsets.UTF_8,
            )
        }
    }

    private fun readCloudVideoMeta(metaFile: File): CloudVideoMetaPayload? {
        if (!metaFile.exists() || !metaFile.isFile) return null
        // A read failure is treated like an empty file and yields null.
        val rawText = runCatching { metaFile.readText(Charsets.UTF_8).trim() }.getOrNull().orEmpty()
        if (rawText.isBlank()) return null
        // Content that does not decode as the JSON payload is kept as a plain display name instead
        // of being dropped.
        return runCatching {
            cloudVideoMetaJson.decodeFromString(CloudVideoMetaPayload.serializer(), rawText)
        }.getOrElse {
            // Content that is not JSON is taken as a plain display name.
            CloudVideoMetaPayload(displayName = rawText)
        }
    }

    /**
     * Matching ignores case and surrounding spaces, and null or any unrecognized value maps to
     * Unknown.
     */
    private fun String?.toDownloadedAudioExportStatus(): DownloadedCloudVideoAudioExportStatus {
        return when (this?.trim()?.lowercase(Locale.ROOT)) {
            "full" -> DownloadedCloudVideoAudioExportStatus.Full
            "fallback_silent" -> DownloadedCloudVideoAudioExportStatus.FallbackSilent
            else -> DownloadedCloudVideoAudioExportStatus.Unknown
        }
    }

    private companion object
}
