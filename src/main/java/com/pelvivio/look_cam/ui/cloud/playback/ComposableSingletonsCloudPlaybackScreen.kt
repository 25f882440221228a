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

// Content of the retry button.
val cloudPlaybackRetryLabel: @Composable RowScope.() -> Unit =
    @Composable {
        // The label comes from the base module's resources, so it follows the device locale.
        Text(text = stringResource(id = R.string.base_retry))
    }

// Preview content of the whole playback screen with sample segments and no-op callbacks.
val cloudPlaybackScreenPreview: @Composable () -> Unit =
    @Composable {
        // selectedSecond 48_240 is 13 × 3600 + 24 × 60, which is 13:24:00. That matches
        // segmentSummaryText and falls inside the second sample segment (13:12:00 to 14:08:00), so
        // the preview shows a position within recorded footage. Both states use the same day so
        // they agree. Every callback is a no-op, so the screen renders without any
        // live playback source.
        CloudPlaybackScreen(
            uiState =
                CloudPlaybackUiState(
                    day = "2026-05-08",
                    isLoading = false,
                    segments =
                        listOf(
                            CloudPlaybackSegmentUi(timeBegin = "08:30:00", timeEnd = "09:05:00"),
                            CloudPlaybackSegmentUi(timeBegin = "13:12:00", timeEnd = "14:08:00"),
                        ),
                ),
            presentation =
                CloudPlaybackTimelinePresentation(
                    dayText = "2026-05-08",
                    selectedSecond = 48_240,
                    segmentSummaryText = "播放中 13:24:00",
                ),
            isFullscreen = false,
            onBack = {},
            onOpenDatePicker = {},
            onPreviousDate = {},
            onNextDate = {},
            onBeginOverviewScrub = {},
            onUpdateOverviewScrub = {},
            onFinishOverviewScrub = {},
            onDisplayViewChanged = {},
            onTimelineViewChanged = {},
            onRenderTargetChanged = {},
            onToggleFullscreen = {},
        )
    }
