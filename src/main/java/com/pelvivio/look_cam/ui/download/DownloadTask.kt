/*
 * Models one download job: source and device, status, byte progress, retry count, timestamps,
 * batch position and an optional cloud or SD request.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.ui.UiText

data class DownloadTask(
    val taskId: String,
    val sourceType: DownloadSourceType,
    val deviceId: String,
    val deviceDisplayName: String,
    val displayName: String,
    val status: DownloadTaskStatus,
    val downloadedBytes: Long = 0L,
    val totalBytes: Long = 0L,
    val localPath: String? = null,
    val failureMessage: UiText? = null,
    val autoRetryAttempt: Int = 0,
    val createdAt: Long,
    val updatedAt: Long,
    val batchId: String? = null,
    val batchSequence: Int = 1,
    val batchTotal: Int = 1,
    val cloudRequest: CloudDownloadRequest? = null,
    val sdRequest: SdDownloadRequest? = null,
)
