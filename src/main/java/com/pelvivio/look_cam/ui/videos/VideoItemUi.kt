/*
 * Describes one video row for display: file details, where it comes from, its cloud ID and status,
 * and flags for selection, inline download progress and cancelling.
 */
package com.pelvivio.look_cam.ui.videos

/**
 * Defaults give an unselected Sd item that is ready to download and shows no progress.
 */
data class VideoItemUi(
    val path: String,
    val name: String,
    val lastModified: Long,
    val sizeBytes: Long,
    val source: VideoSource = VideoSource.Sd,
    val cloudFileId: Int? = null,
    val status: VideoFileStatus = VideoFileStatus.ReadyToDownload,
    val showSelection: Boolean = false,
    val selected: Boolean = false,
    val showInlineProgress: Boolean = false,
    val downloadProgressPercent: Int = 0,
    val downloadProgressIndeterminate: Boolean = false,
    val showCancelAction: Boolean = false,
)
