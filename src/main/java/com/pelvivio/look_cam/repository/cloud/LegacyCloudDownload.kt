package com.pelvivio.look_cam.repository.cloud

/**
 * Legacy CloudStorage file downloaded from the camera and stored on this device.
 * A remote file id is only kept as a matching candidate.
 */
internal data class LegacyCloudDownload(
    val legacyKey: String,
    val deviceId: String,
    val displayName: String,
    val sourcePath: String,
    val timestampMs: Long,
    val sizeBytes: Long,
    val candidateRemoteFileId: Int?,
    val format: LegacyCloudDownloadFormat = LegacyCloudDownloadFormat.CsStream,
    val convertedMp4Path: String? = null,
    val audioExportStatus: LegacyCloudDownloadAudioExportStatus = LegacyCloudDownloadAudioExportStatus.Unknown,
)
