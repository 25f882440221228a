/*
 * Keeps one media preview session in the screen state and mirrors it in a SavedStateHandle. A
 * session already saved in the handle wins over the initial one passed in. Every later change goes
 * through persistSession, which normalizes the session, writes it to the handle, then updates
 * state.
 */
package com.pelvivio.look_cam.ui.media.preview

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.base.mvvm.BaseViewModel

/**
 * 统一媒体预览页 ViewModel。
 *
 * 负责在 [SavedStateHandle] 中恢复/写入 [MediaPreviewSession]，并提供
 * [seedSessionIfAbsent] / [removeLocalPath] 等能力。
 */
class LocalMediaPreviewViewModel(
    private val savedStateHandle: SavedStateHandle,
    initialSession: MediaPreviewSession? = null,
) : BaseViewModel<LocalMediaPreviewUiState>(
    LocalMediaPreviewUiState(
        session = MediaPreviewSessionSavedStateCodec.read(savedStateHandle)
            ?: initialSession?.normalizedForPersistence(),
    ),
) {
    /**
     * Uses the same read as the state above, so the handle takes the initial session exactly when
     * the state did.
     */
    init {
        val existing = MediaPreviewSessionSavedStateCodec.read(savedStateHandle)
        if (existing == null && initialSession != null) {
            initialSession.normalizedForPersistence()?.let {
                MediaPreviewSessionSavedStateCodec.write(savedStateHandle, it)
            }
        }
    }

    /** 若当前尚无 session 再写入，避免覆盖导航恢复后的数据。 */
    fun seedSessionIfAbsent(session: MediaPreviewSession?) {
        // Checks the in-memory state rather than the handle, and a null argument changes nothing.
        if (uiState.value.session == null && session != null) {
            persistSession(session)
        }
    }

    /** 按本地路径从当前 session 移除一项。 */
    fun removeLocalPath(path: String) {
        val target = path.trim()
        val session = uiState.value.session ?: return
        if (target.isBlank()) return
        // Matches on trimmed paths, so " /a.jpg" removes an item at "/a.jpg". Items without a
        // local path stay, and the result is saved even if nothing matched or the list is now
        // empty.
        val nextItems = session.items.filterNot { it.localPath?.trim() == target }
        persistSession(session.copy(items = nextItems))
    }

    private fun persistSession(session: MediaPreviewSession) {
        val s = session.normalizedForPersistence()
        MediaPreviewSessionSavedStateCodec.write(savedStateHandle, s)
        setState { it.copy(session = s) }
    }

    class Factory(
        private val savedStateHandle: SavedStateHandle,
        private val initialSession: MediaPreviewSession? = null,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return LocalMediaPreviewViewModel(savedStateHandle, initialSession) as T
        }
    }
}
