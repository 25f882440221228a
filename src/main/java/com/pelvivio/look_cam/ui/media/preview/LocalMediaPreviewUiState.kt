/*
 * Holds the preview screen's current session, null until one is restored or seeded.
 */
package com.pelvivio.look_cam.ui.media.preview

data class LocalMediaPreviewUiState(
    val session: MediaPreviewSession? = null,
)
