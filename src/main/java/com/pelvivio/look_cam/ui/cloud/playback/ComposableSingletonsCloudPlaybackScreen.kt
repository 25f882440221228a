@file:Suppress(
    "ktlint:standard:backing-property-naming",
    "ktlint:standard:property-naming",
    "ktlint:standard:no-empty-first-line-in-method-block",
    "ktlint:standard:function-naming",
    "ktlint:standard:blank-line-between-when-branches",
    "detekt:UnusedPrivateProperty",
    "detekt:UndocumentedPublicProperty",
)

package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelvivio.look_cam.base.R
import com.pelvivio.look_cam.ui.common.PreviewNoopLogger

// Content of the retry button.
val `lambda-417723674`: @Composable RowScope.() -> Unit =
    @Composable {
        // The label comes from the base module's resources, so it follows the device locale.
        Text(text = stringResource(id = R.string.base_retry))
    }

// Preview content of the whole playback screen with sample segments and no-op callbacks.
val `lambda-2082045674`: @Composable () -> Unit =
    @Composable {
        // currentTimeSeconds 48_240 is 13 × 3600 + 24 × 60, which is 13:24:00. That matches
        // currentTimeText and falls inside the second sample segment (13:12:00 to 14:08:00), so
        // the preview shows a position within recorded footage. Both states use the same
        // selectedDate so they agree. Every callback is a no-op, so the screen renders without any
        // live playback source.
        CloudPlaybackScreen(
            state =
                CloudPlaybackUiState(
                    selectedDate = "2026-05-08",
                    isLoading = false,
                    segments =
                        listOf(
                            CloudPlaybackSegmentUi(startTimeText = "08:30:00", endTimeText = "09:05:00"),
                            CloudPlaybackSegmentUi(startTimeText = "13:12:00", endTimeText = "14:08:00"),
                        ),
                ),
            chromeState =
                CloudPlaybackChromeState(
                    selectedDate = "2026-05-08",
                    currentTimeSeconds = 48_240,
                    currentTimeText = "播放中 13:24:00",
                    hasOverlay = true,
                    hasContentArea = true,
                    hasDateBar = true,
                    hasControlBar = true,
                ),
            logger = PreviewNoopLogger,
            exceptionDisplayText = "",
            showExceptionToast = false,
            showBackButton = false,
            onBackClick = {},
            onPreviousDateClick = {},
            onNextDateClick = {},
            positionPollIntervalMs = 0,
            onPlayerViewReady = {},
            onPlayerViewReleased = {},
            onPlayingChanged = {},
            onTimelineViewReady = {},
            onTimelineViewReleased = {},
            onTimelineScaleChanged = {},
            onPrevSegmentClick = {},
            onPlayOrPauseClick = {},
            onNextSegmentClick = {},
            onSegmentDragStarted = {},
            onSegmentDragEnded = {},
            onTimelineSeekStarted = {},
            onTimelineSeekEnded = {},
            onTimelineJumpTriggered = {},
            onExceptionToastShown = {},
            onRetryClick = {},
            onSegmentClick = {},
            onSegmentsScrollStateChanged = {},
            onTimelineProgressChanged = {},
            onSeekTo = {},
            onFullscreenClick = {},
        )
    }
