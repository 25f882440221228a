/*
 * Converts preview items to a Serializable form and back. fromItem copies fields as they are and
 * stores the kind by enum name. toItem trims text, turns blank paths and URLs into null, and
 * replaces an unknown kind name with Image.
 */
package com.pelvivio.look_cam.ui.media.preview

import java.io.Serializable

/** 可序列化的预览项快照，枚举以名称保存。 */
internal data class MediaPreviewItemSnapshot(
    val stableId: String,
    val name: String,
    val kind: String,
    val localPath: String?,
    val remoteUrl: String?,
    val allowShare: Boolean,
    val allowSaveToAlbum: Boolean,
    val allowDelete: Boolean,
    val allowOpenInBrowser: Boolean,
    val cacheRemoteImageAsImmutable: Boolean,
) : Serializable {
    /**
     * A blank stableId falls back to the trimmed local path, then to the trimmed remote URL. If
     * all three are blank, the id stays empty.
     */
    fun toItem(): PreviewMediaItem =
        PreviewMediaItem(
            stableId = stableId.trim().ifBlank {
                (localPath ?: "").trim().ifBlank { (remoteUrl ?: "").trim() }
            },
            name = name,
            kind = runCatching { PreviewMediaKind.valueOf(kind) }
                .getOrDefault(PreviewMediaKind.Image),
            localPath = localPath?.trim()?.takeIf { it.isNotBlank() },
            remoteUrl = remoteUrl?.trim()?.takeIf { it.isNotBlank() },
            allowShare = allowShare,
            allowSaveToAlbum = allowSaveToAlbum,
            allowDelete = allowDelete,
            allowOpenInBrowser = allowOpenInBrowser,
            cacheRemoteImageAsImmutable = cacheRemoteImageAsImmutable,
        )

    companion object {
        // No trimming happens here, so untrimmed values are only cleaned up on the way back in
        // toItem.
        fun fromItem(item: PreviewMediaItem): MediaPreviewItemSnapshot =
            MediaPreviewItemSnapshot(
                stableId = item.stableId,
                name = item.name,
                kind = item.kind.name,
                localPath = item.localPath,
                remoteUrl = item.remoteUrl,
                allowShare = item.allowShare,
                allowSaveToAlbum = item.allowSaveToAlbum,
                allowDelete = item.allowDelete,
                allowOpenInBrowser = item.allowOpenInBrowser,
                cacheRemoteImageAsImmutable = item.cacheRemoteImageAsImmutable,
            )
    }
}
