package com.pelvivio.look_cam.ui.more.logs

/** What the log viewer shows: the read in progress, the file's tail text, or a failure message. */
sealed interface LogViewerPreviewState {
    data object Loading : LogViewerPreviewState

    data class Content(val text: String) : LogViewerPreviewState

    data class Error(val message: String) : LogViewerPreviewState
}
