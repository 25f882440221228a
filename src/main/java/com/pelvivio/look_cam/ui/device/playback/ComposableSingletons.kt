package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelvivio.look_cam.base.R
import com.pelvivio.look_cam.ui.common.PreviewNoopLogger

object ComposableSingletons {

    object DeviceFilePlaybackScreenKt {
        /**
         * Row content showing the base retry string. It is held as a val so every use shares one
         * lambda instance.
         */
        internal val lambda375977824: @Composable RowScope.() -> Unit =
            { Text(text = stringResource(R.string.base_retry)) }

        /**
         * Sample screen with no-op callbacks. The units differ: selectedTimeSec is seconds (48_000
         * s = 13 h 20 min), while durationMs is milliseconds (180_000 ms = 3 min).
         */
        internal val lambda293578421: @Composable () -> Unit = {
            DeviceFilePlaybackScreen(
                uiState = DeviceFilePlaybackUiState(
                    selectedTimeSec = 48_000L,
                    durationMs = 180_000L,
                    isTimelineRefreshEnabled = true
                ),
                logger = PreviewNoopLogger,
                showDatePicker = false,
                isDatePickerTodayScope = true,
                isTimeAxisExpanded = false,
                showPickDateTextResource = false,
                onBack = {},
                onWaitingReconnectCancel = {},
                onTabSelected = {},
                onPickDateClick = {},
                onTimelineZoomSelected = {},
                onDatePickerDismiss = {},
                onDatePickerConfirm = {},
                playbackPosMs = 0,
                onPreviewReady = {},
                onDownloadPreviewReady = {},
                onPlaybackSurfaceTouch = {}
            )
        }
    }
}
