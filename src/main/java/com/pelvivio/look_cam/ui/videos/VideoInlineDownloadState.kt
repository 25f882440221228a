/*
 * Snapshot of the running download: its path and byte counts.
 */
package com.pelvivio.look_cam.ui.videos

internal data class VideoInlineDownloadState(
    val isDownloading: Boolean,
    val activePath: String?,
    val downloadedBytes: Long,
    val totalBytes: Long,
)
