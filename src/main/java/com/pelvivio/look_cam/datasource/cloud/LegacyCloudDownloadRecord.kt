/*
 * Immutable value holder for one download entry's ids, name, source path, timestamp, size and
 * optional candidate remote id.
 */
package com.pelvivio.look_cam.datasource.cloud

data class LegacyCloudDownloadRecord(
    val legacyKey: String,
    val deviceId: String,
    val fileId: String,
    val displayName: String,
    val sourcePath: String,
    val timestampMs: Long,
    val sizeBytes: Long,
    val candidateRemoteFileId: Int?
)
