package com.pelvivio.look_cam.ui.media.preview

/**
 * Trims the subtitle prefix and clears each item's originalPhotoItem, which the snapshot does not keep, before saving.
 */
internal fun MediaPreviewSession.normalizedForPersistence(): MediaPreviewSession {
    return copy(
        subtitlePrefixText = subtitlePrefixText.trim(),
        items = items.map { it.copy(originalPhotoItem = null) },
    )
}
