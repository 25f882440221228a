/*
 * Holds one preview lambda that renders a single gallery media row for a local recording. It wraps
 * a PhotoItemUi in PhotoAdapter.DisplayItem.Media and passes no-op click and long-click handlers.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.runtime.Composable

/**
 * Compose 版本相册行的 `@Preview` 预览。
 */
internal object ComposableSingletonsPhotoAdapter {
    /**
     * Source is set to LocalRecording, so the preview shows the recording variant of the row.
     */
    val recordingItemPreview: @Composable () -> Unit = {
        PhotoMediaAdapterItem(
            item = PhotoAdapter.DisplayItem.Media(
                PhotoItemUi(
                    path = "/tmp/video.mp4",
                    name = "video.mp4",
                    lastModified = 1_777_777_777_000L,
                    source = PhotoMediaSource.LocalRecording
                )
            ),
            onItemClick = {},
            onItemLongClick = {}
        )
    }
}
