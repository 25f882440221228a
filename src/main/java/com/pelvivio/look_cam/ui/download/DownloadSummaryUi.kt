/*
 * Snapshot of download counts for one source type and device, with one primary task and flags
 * derived from the running and queued counts.
 */
package com.pelvivio.look_cam.ui.download

data class DownloadSummaryUi(
    val sourceType: DownloadSourceType,
    val deviceId: String,
    val activeCount: Int,
    val queuedCount: Int,
    val runningCount: Int,
    val primaryTask: DownloadTaskUi?,
    val primaryBatchCompletedCount: Int = 0,
) {
    val hasRunning: Boolean get() = runningCount > 0
    val hasQueued: Boolean get() = queuedCount > 0
}
