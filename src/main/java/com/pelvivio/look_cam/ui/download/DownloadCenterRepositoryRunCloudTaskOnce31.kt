/*
 * Records a cloud task's progress report under tasksMutex and stamps updatedAt, then publishes the
 * state before the lock is released.
 */
package com.pelvivio.look_cam.ui.download

import kotlinx.coroutines.sync.withLock

// State is republished even when the task is no longer known.
internal suspend fun DownloadCenterRepository.updateCloudTaskProgress(
    taskId: String,
    downloadedBytes: Long,
    totalBytes: Long
) {
    tasksMutex.withLock {
        val current = tasks[taskId]
        if (current != null) {
            // totalBytes never shrinks here; for example, a report of 0 after 5000 keeps 5000.
            tasks[taskId] = current.copy(
                downloadedBytes = downloadedBytes,
                totalBytes = totalBytes.coerceAtLeast(current.totalBytes),
                updatedAt = nowProvider()
            )
        }
        publishStateLocked()
    }
}
