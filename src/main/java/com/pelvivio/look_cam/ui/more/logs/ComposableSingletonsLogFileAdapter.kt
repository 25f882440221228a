/*
 * Holds one composable preview field in a single object, so the lambda is created once. The row
 * pairs a size of 120 × 1024 = 122,880 bytes with a caption string that is passed in already
 * formatted.
 */
package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.runtime.Composable

import com.pelvivio.look_cam.stability.logs.LogSource

object `ComposableSingletons$LogFileAdapterKt` {

    // Preview of a single log file row with no-op callbacks
    internal val logFileRowPreview: @Composable () -> Unit = {
        val preview = LogFileRenderItem(
            LogFileRowUi(
                LogSource.XLOG,
                "xlog_20260413_091329.txt",
                1_775_000_000_000L,
                120L * 1024,
            ),
            "2026-04-13 09:13:29  ·  120 KB",
        )
        LogFileRowItem(
            preview,
            {},
            {}
        )
    }

}
