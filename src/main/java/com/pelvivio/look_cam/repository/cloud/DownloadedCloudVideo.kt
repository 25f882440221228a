/*
 * Describes a downloaded cloud video file on disk. The raw path, audio export status and failure
 * message default to null, Unknown and null.
 */
package com.pelvivio.look_cam.repository.cloud

data class DownloadedCloudVideo(
    val fileId: Int,
    val absolutePath: String,
    val displayName: String,
    val lastModified: Long,
    val sizeBytes: Long,
    val rawAbsolutePath: String? = null,
    val audioExportStatus: DownloadedCloudVideoAudioExportStatus =
        DownloadedCloudVideoAudioExportStatus.Unknown,
    val audioExportFailureMessage: String? = null
)
