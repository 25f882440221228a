/*
 * Contract for a holder of the current preview session, which callers can either read once through
 * currentSession or observe through sessionFlow.
 */
package com.pelvivio.look_cam.ui.media.preview

import kotlinx.coroutines.flow.StateFlow

interface MediaPreviewSessionStore {
    val sessionFlow: StateFlow<MediaPreviewSession?>

    fun open(session: MediaPreviewSession)

    fun currentSession(): MediaPreviewSession?

    fun removeLocalPath(path: String): MediaPreviewSession?

    fun clear()
}
