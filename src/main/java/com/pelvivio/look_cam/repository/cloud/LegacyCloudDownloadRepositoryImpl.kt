/*
 * Lists legacy cloud downloads for a device by reading records from the data source on the IO
 * dispatcher. Each record is turned into a download that carries any converted MP4 found for its
 * source file. Conversion work goes to a private LegacyCloudConversionManager, and its states flow
 * is exposed unchanged. Deletion cancels and awaits that key's conversion before removing the
 * source file and its artifacts.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadDataSource
import com.pelvivio.look_cam.datasource.cloud.LegacyCloudDownloadRecord
import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamConverter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.StateFlow

internal class LegacyCloudDownloadRepositoryImpl(
    private val logger: Logger,
    private val dataSource: LegacyCloudDownloadDataSource,
    private val converter: CloudLegacyCsStreamConverter,
) : LegacyCloudDownloadRepository {

    /**
     * Each repository instance owns its own manager, so conversion state is not shared with other
     * instances.
     */
    private val conversionManager = LegacyCloudConversionManager(
        logger = logger,
        converter = converter,
    )

    override val conversionStates: StateFlow<Map<String, LegacyCloudConversionState>> =
        conversionManager.states

    override suspend fun listForDevice(deviceId: String): List<LegacyCloudDownload> =
        withContext(Dispatchers.IO) {
            dataSource.listForDevice(deviceId).map { it.toDownload() }
        }

    override suspend fun findForCloudFile(
        deviceId: String,
        remoteFileId: Int,
        timestampMs: Long,
    ): LegacyCloudDownload? = withContext(Dispatchers.IO) {
        // Requires an exact match on both candidate id and timestamp. The sequence maps records
        // lazily and stops at the first match. The directory fallback is queried only when no
        // listed record matches.
        dataSource.listForDevice(deviceId)
            .asSequence()
            .map { it.toDownload() }
            .firstOrNull { download ->
                download.candidateRemoteFileId == remoteFileId &&
                    download.timestampMs == timestampMs
            }
            ?: dataSource
                .findDirectoryFallback(deviceId, remoteFileId, timestampMs)
                ?.toDownload()
    }

    override fun startConversion(download: LegacyCloudDownload): Boolean =
        conversionManager.start(download)

    override suspend fun delete(download: LegacyCloudDownload): Boolean {
        // Awaiting the cancellation means a running conversion is stopped before its files are
        // deleted below.
        conversionManager.cancelAndAwait(download.legacyKey)
        val sourceFile = File(download.sourcePath)
        // A source file that is already missing counts as deleted. A delete call that throws
        // counts as a failure instead of propagating.
        val sourceDeleted = !sourceFile.exists() || runCatching { sourceFile.delete() }.getOrDefault(false)
        val artifactsDeleted = LegacyCloudConversionArtifacts.delete(sourceFile)
        // Artifacts are deleted even if deleting the source failed. The result is true only if
        // both steps succeeded.
        return sourceDeleted && artifactsDeleted
    }

    private fun LegacyCloudDownloadRecord.toDownload(): LegacyCloudDownload {
        val sourceFile = File(sourcePath)
        val converted = LegacyCloudConversionArtifacts.existingConverted(sourceFile)
        val audioExportStatus =
            converted?.audioExportStatus ?: LegacyCloudDownloadAudioExportStatus.Unknown
        return LegacyCloudDownload(
            legacyKey = legacyKey,
            deviceId = deviceId,
            displayName = displayName,
            sourcePath = sourceFile.absolutePath,
            timestampMs = timestampMs,
            sizeBytes = sizeBytes,
            candidateRemoteFileId = candidateRemoteFileId,
            convertedMp4Path = converted?.path,
            audioExportStatus = audioExportStatus,
        )
    }

    companion object {
        private const val TAG = "LegacyCloudDownloads"
    }
}
