/*
 * Holds a composable lambda that draws one playback segment item with fixed sample times, for
 * preview use.
 */
@file:Suppress(
    "ktlint:standard:backing-property-naming",
    "ktlint:standard:property-naming",
    "ktlint:standard:no-empty-first-line-in-method-block",
    "ktlint:standard:function-naming",
    "ktlint:standard:indent",
    "ktlint:standard:annotation-spacing",
    "ktlint:standard:max-line-length",
)

package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.runtime.Composable

// Preview content showing a single segment item with a no-op click handler.
val cloudPlaybackSegmentItemPreview: @Composable () -> Unit =
    @Composable {
        // The sample span runs from 09:00:00 to 10:00:00, one hour, and the empty click handler
        // means a tap does nothing.
        CloudPlaybackSegmentItem(
            ui = CloudPlaybackSegmentUi(timeBegin = "09:00:00", timeEnd = "10:00:00"),
            onClick = {},
        )
    }
