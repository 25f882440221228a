package com.pelvivio.look_cam.ui.media.preview

/**
 * Trims the subtitle prefix and clears each item's persistedThumbSource before saving.
 */
internal fun MediaPreviewSession.normalizedForPersistence(): MediaPreviewSession {
    return copy(
        subtitlePrefixText = subtitlePrefixText.trim(),
        items = items.map { it.copy(persistedThumbSource = null) },
    )
}
