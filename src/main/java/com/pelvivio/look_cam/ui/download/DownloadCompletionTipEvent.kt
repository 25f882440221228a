/*
 * Bundles completed, failed and canceled download counts, plus an optional task name and status,
 * for a completion tip.
 */
package com.pelvivio.look_cam.ui.download

data class DownloadCompletionTipEvent(
    val completedCount: Int,
    val failedCount: Int,
    val canceledCount: Int,
    val singleTaskName: String? = null,
    val singleStatus: DownloadTaskStatus? = null,
)
