package com.pelvivio.look_cam.ui.download

/**
 * One cloud clip queued in the download center; autoRetryCount is how many failed attempts may
 * be retried automatically (0 disables retrying).
 */
data class CloudDownloadRequest(
    val taskId: String,
    val deviceId: String,
    val deviceDisplayName: String,
    val fileId: Int,
    val displayName: String,
    val lastModifiedMs: Long? = null,
    val autoRetryCount: Int = 0,
)
