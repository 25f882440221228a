package com.pelvivio.look_cam.repository.cloud

import kotlinx.coroutines.flow.StateFlow

/**
 * Repository for legacy CloudStorage files that have been downloaded to this device.
 */
internal interface LegacyCloudDownloadRepository {
    /**
     * Keyed by LegacyCloudDownload.legacyKey.
     */
    val conversionStates: StateFlow<Map<String, LegacyCloudConversionState>>

    fun startConversion(download: LegacyCloudDownload): Boolean
    suspend fun listForDevice(deviceId: String): List<LegacyCloudDownload>
    /**
     * Takes both remote id and timestamp because a download keeps the remote id only as a matching
     * candidate.
     */
    suspend fun findForCloudFile(
        deviceId: String,
        remoteFileId: Int,
        timestampMs: Long,
    ): LegacyCloudDownload?
    suspend fun delete(download: LegacyCloudDownload): Boolean
}
