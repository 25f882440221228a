/*
 * Media categories a preview item can have, chosen from the file path for local photos.
 */
package com.pelvivio.look_cam.ui.media.preview

enum class PreviewMediaKind {
    Image,
    Video,
    Audio,
}
