/*
 * Immutable display state for one download task, bundling its identity, source device, status,
 * byte progress, optional local path and failure text, timestamps, batch position and selection
 * flags.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.common.ui.UiText

/**
 * By default a task has no batchId and sits at sequence 1 of a batch of 1, with no failure message
 * and selection neither shown nor set.
 */
data class DownloadTaskUi(
    val taskId: String,
    val sourceType: DownloadSourceType,
    val deviceId: String,
    val deviceDisplayName: String,
    val displayName: String,
    val status: DownloadTaskStatus,
    val downloadedBytes: Long,
    val totalBytes: Long,
    val localPath: String?,
    val failureMessage: UiText? = null,
    val createdAt: Long,
    val updatedAt: Long,
    val batchId: String? = null,
    val batchSequence: Int = 1,
    val batchTotal: Int = 1,
    val showSelection: Boolean = false,
    val selected: Boolean = false
)
