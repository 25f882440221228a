/*
 * UI state for one media file; the defaults describe an unselected local recording with no device.
 */
package com.pelvivio.look_cam.ui.photos

data class PhotoItemUi(
    val path: String,
    val name: String,
    val deviceId: String? = null,
    val lastModified: Long = 0L,
    val source: PhotoMediaSource = PhotoMediaSource.LocalRecording,
    val showSelection: Boolean = false,
    val selected: Boolean = false
)
