/*
 * Holds an ordered list of preview items plus a subtitle prefix; fromPhotos maps each photo row to
 * an item and trims the prefix before building the session.
 */
package com.pelvivio.look_cam.ui.media.preview

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

data class MediaPreviewSession(
    val items: List<PreviewMediaItem>,
    val subtitlePrefixText: String = "",
) {
    companion object {
        fun fromPhotos(
            items: List<PhotoItemUi>,
            subtitlePrefixText: String = "",
        ): MediaPreviewSession {
            return MediaPreviewSession(
                items = items.map(PreviewMediaItem::fromPhoto),
                subtitlePrefixText = subtitlePrefixText.trim(),
            )
        }
    }
}
