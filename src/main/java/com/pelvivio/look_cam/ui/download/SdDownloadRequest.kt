/*
 * Holds one device file download's identifiers, password, remote path, name, byte size and
 * optional modification time.
 */
package com.pelvivio.look_cam.ui.download

data class SdDownloadRequest(
    val taskId: String,
    val deviceId: String,
    val deviceDisplayName: String,
    val password: String,
    val remotePath: String,
    val fileName: String,
    val totalBytes: Long,
    val lastModifiedMs: Long? = null,
)
