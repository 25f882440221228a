/*
 * Text and on/off flags for a local media preview's controls; by default every flag is false.
 */
package com.pelvivio.look_cam.ui.media.preview

data class LocalMediaPreviewChromeState(
    val title: String = "",
    val subtitle: String? = null,
    val canShare: Boolean = false,
    val canSaveToAlbum: Boolean = false,
    val canDelete: Boolean = false,
    val canOpenInBrowser: Boolean = false,
    val showEmptyHint: Boolean = false,
)
