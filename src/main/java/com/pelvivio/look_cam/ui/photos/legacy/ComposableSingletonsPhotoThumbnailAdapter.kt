package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.runtime.Composable

/**
 * Each lambda here is created once and shared by every caller.
 */
internal object `ComposableSingletons$PhotoThumbnailAdapterKt` {
    // Thumbnail item without a photo and with no-op callbacks.
    internal val emptyThumbnailPreview: @Composable () -> Unit = {
        PhotoThumbnailItem(
            null,
            { _, _ -> },
            {},
            { _, _ -> },
            { _, _ -> }
        )
    }
}
