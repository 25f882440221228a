/*
 * Keeps at most one media preview session in a StateFlow; each open, path removal or clear
 * replaces the value that sessionFlow collectors see.
 */
package com.pelvivio.look_cam.ui.media.preview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class InMemoryMediaPreviewSessionStore : MediaPreviewSessionStore {

    private val _sessionFlow = MutableStateFlow<MediaPreviewSession?>(null)

    override val sessionFlow: StateFlow<MediaPreviewSession?> = _sessionFlow.asStateFlow()

    override fun currentSession(): MediaPreviewSession? = _sessionFlow.value

    override fun open(session: MediaPreviewSession) {
        _sessionFlow.value = session
    }

    override fun removeLocalPath(path: String): MediaPreviewSession? {
        val normalizedPath = path.trim()
        val currentSession = _sessionFlow.value ?: return null
        // Blank input removes nothing and emits no new value.
        if (normalizedPath.isBlank()) {
            return currentSession
        }
        // Paths are compared after trimming both sides, so " a.jpg" drops items whose localPath is
        // "a.jpg "; items without a localPath stay.
        val updatedSession = currentSession.copy(
            items = currentSession.items.filterNot { it.localPath?.trim() == normalizedPath },
        )
        _sessionFlow.value = updatedSession
        return updatedSession
    }

    override fun clear() {
        _sessionFlow.value = null
    }
}
