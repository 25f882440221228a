/*
 * Records where a selection came from; each refresh request carries one.
 */
package com.pelvivio.look_cam.ui.device.filter

enum class SharedSelectionSource {
    UserPhotos,
    UserMessage,
    UserVideos,
    MessageAutoResolve,
    VideosAutoResolve,
    Restore,
}
