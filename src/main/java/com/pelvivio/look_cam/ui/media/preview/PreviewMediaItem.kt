/*
 * Describes one previewable media entry, either a local file or a remote image, together with
 * flags for the actions allowed on it. The factory methods build these two variants: local photos
 * allow share, save and delete, while remote URLs allow save and open-in-browser. previewKey picks
 * the first non-blank identifier to key the preview.
 */
package com.pelvivio.look_cam.ui.media.preview

import com.pelvivio.look_cam.ui.photos.PhotoItemUi

data class PreviewMediaItem(
    val stableId: String,
    val name: String,
    val kind: PreviewMediaKind,
    val localPath: String? = null,
    val remoteUrl: String? = null,
    val originalPhotoItem: PhotoItemUi? = null,
    val allowShare: Boolean = false,
    val allowSaveToAlbum: Boolean = false,
    val allowDelete: Boolean = false,
    val allowOpenInBrowser: Boolean = false,
    val cacheRemoteImageAsImmutable: Boolean = false,
) {
    // Local path first, then remote URL, then the stable id.
    val previewKey: String
        get() = localPath?.trim().orEmpty()
            .ifBlank { remoteUrl?.trim().orEmpty() }
            .ifBlank { stableId }

    companion object {
        fun fromPhoto(item: PhotoItemUi): PreviewMediaItem {
            // The trimmed path serves as both the stable id and the local path, so previewKey
            // resolves to it whenever it is non-blank.
            val path = item.path.trim()
            return PreviewMediaItem(
                stableId = path,
                name = item.name,
                kind = when {
                    // Video is tested before audio, and any path that matches neither is shown as
                    // an image.
                    LocalMediaTypes.isVideo(path) -> PreviewMediaKind.Video
                    LocalMediaTypes.isAudio(path) -> PreviewMediaKind.Audio
                    else -> PreviewMediaKind.Image
                },
                localPath = path,
                originalPhotoItem = item,
                allowShare = true,
                allowSaveToAlbum = true,
                allowDelete = true,
            )
        }

        fun fromRemoteUrl(
            url: String,
            name: String,
            cacheAsImmutable: Boolean = false,
        ): PreviewMediaItem {
            // The URL is trimmed once so that stableId and remoteUrl hold exactly the same string.
            val normalizedUrl = url.trim()
            return PreviewMediaItem(
                stableId = normalizedUrl,
                name = name,
                kind = PreviewMediaKind.Image,
                remoteUrl = normalizedUrl,
                allowSaveToAlbum = true,
                allowOpenInBrowser = true,
                cacheRemoteImageAsImmutable = cacheAsImmutable,
            )
        }
    }
}
