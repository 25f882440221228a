/*
 * Pure functions that turn the current download state into row presentation and decide whether a
 * new download request replaces a running one.
 */
package com.pelvivio.look_cam.ui.videos

internal fun canRequestVideoDownload(status: VideoFileStatus): Boolean {
    // Queued and Downloading files can still be requested; only Downloaded files cannot.
    return status != VideoFileStatus.Downloaded
}

internal fun applyInlineDownloadState(
    items: List<VideoItemUi>,
    downloadState: VideoInlineDownloadState,
): List<VideoItemUi> {
    // A null path becomes empty, which matches no item.
    val activePath = downloadState.activePath?.trim().orEmpty()
    return items.map { item ->
        // Only the item whose path matches the active download shows progress.
        val isActive = downloadState.isDownloading &&
            activePath.isNotEmpty() &&
            item.path == activePath
        // For example, 750 of 1000 bytes gives 75; integer division rounds down, and coerceIn caps
        // an overrun such as 1200 of 1000 at 100.
        val progressPercent = if (isActive && downloadState.totalBytes > 0L) {
            (downloadState.downloadedBytes * 100 / downloadState.totalBytes)
                .toInt()
                .coerceIn(0, 100)
        } else {
            0
        }
        // Rows that are not active lose their progress and cancel action but keep their own
        // status.
        item.copy(
            status = if (isActive) VideoFileStatus.Downloading else item.status,
            showInlineProgress = isActive,
            downloadProgressPercent = progressPercent,
            downloadProgressIndeterminate = isActive && downloadState.totalBytes <= 0L,
            showCancelAction = isActive,
        )
    }
}

internal fun shouldConfirmDownloadReplacement(
    isDownloading: Boolean,
    activePath: String?,
    requestedPath: String,
): Boolean {
    val currentPath = activePath?.trim().orEmpty()
    val nextPath = requestedPath.trim()
    // With nothing running, or a blank path on either side, there is nothing to replace.
    if (!isDownloading || currentPath.isBlank() || nextPath.isBlank()) {
        return false
    }
    // Both paths are trimmed, so asking again for the same file, even with stray spaces, needs no
    // confirmation.
    return currentPath != nextPath
}
