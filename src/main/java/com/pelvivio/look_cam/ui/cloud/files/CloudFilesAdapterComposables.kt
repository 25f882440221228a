/*
 * Holds one composable lambda that renders CloudFilesAdapterItem with fixed sample values and
 * empty click callbacks, so it needs no live data.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.runtime.Composable

object CloudFilesAdapterComposables {

    // Sample item shown while it is downloading.
    val itemPreview = @Composable {
        // The Downloading status is set together with actionIsPause = true and progressPercent =
        // 36.
        CloudFilesAdapterItem(
            item = CloudFileItemUi(
                fileId = 1,
                name = "Cloud_2026-04-09_14-14.mp4",
                lastModified = 1_775_000_000_000,
                sizeBytes = 16_777_216,
                status = CloudFileStatus.Downloading,
                progressPercent = 36,
                actionIsPause = true
            ),
            onItemClick = {},
            onActionClick = {},
            onItemLongClick = {}
        )
    }
}
