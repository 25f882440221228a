/*
 * Persists a preview session in a SavedStateHandle as a serializable snapshot under one fixed key,
 * and rebuilds it from that snapshot on read.
 */
package com.pelvivio.look_cam.ui.media.preview

import androidx.lifecycle.SavedStateHandle

object MediaPreviewSessionSavedStateCodec {
    private const val KEY_SESSION = "mediaPreviewSession.value"

    fun read(handle: SavedStateHandle): MediaPreviewSession? {
        // Returns null when the key is unset or when the stored snapshot holds no items.
        return handle.get<MediaPreviewSessionSnapshot>(KEY_SESSION)?.toSession()
    }

    fun write(
        handle: SavedStateHandle,
        session: MediaPreviewSession,
    ) {
        handle[KEY_SESSION] = MediaPreviewSessionSnapshot.fromSession(session)
    }
}
