/*
 * Serializable mirror of a preview session used for saved state; each item converts through its
 * own snapshot type, and the subtitle prefix is trimmed on both save and restore.
 */
package com.pelvivio.look_cam.ui.media.preview

import java.io.Serializable

internal data class MediaPreviewSessionSnapshot(
    val items: ArrayList<MediaPreviewItemSnapshot>,
    val subtitlePrefixText: String,
) : Serializable {
    // A restored session without items is treated as absent.
    fun toSession(): MediaPreviewSession? {
        return MediaPreviewSession(
            items = items.map { it.toItem() },
            subtitlePrefixText = subtitlePrefixText.trim(),
        ).takeIf { it.items.isNotEmpty() }
    }

    companion object {
        fun fromSession(session: MediaPreviewSession): MediaPreviewSessionSnapshot {
            return MediaPreviewSessionSnapshot(
                items = ArrayList(session.items.map(MediaPreviewItemSnapshot::fromItem)),
                subtitlePrefixText = session.subtitlePrefixText.trim(),
            )
        }
    }
}
