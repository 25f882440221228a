/*
 * Holds fixed composable lambdas for the device file playback screen: a retry label read from the
 * base module's strings, and a sample render of that screen. The sample sets only the duration,
 * leaves all other playback state at its defaults, logs nothing and passes empty callbacks.
 */
package com.pelvivio.look_cam.ui.device.playback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.pelvivio.look_cam.base.R
import com.pelvivio.look_cam.ui.common.PreviewNoopLogger

/**
 * Each lambda is a property of a nested object, so it is created once and every caller shares the
 * same instance.
 */
object ComposableSingletons {

    object DeviceFilePlaybackScreenKt {
        /**
         * Content with a RowScope receiver, so it fits any row-based content slot.
         */
        internal val lambda375977824: @Composable RowScope.() -> Unit =
            { Text(text = stringResource(R.string.base_retry)) }

        /**
         * Sample screen with no-op callbacks; durationMs is milliseconds (180_000 ms = 3 min).
         */
        internal val lambda293578421: @Composable () -> Unit = {
            DeviceFilePlaybackScreen(
                state = DeviceFilePlaybackUiState(
                    durationMs = 180_000L
                ),
                logger = PreviewNoopLogger,
                isFullscreen = false,
                controlsVisible = true,
                playPauseFeedbackVisible = false,
                playPauseFeedbackIsPlaying = false,
                onNavigateUp = {},
                onRetryClick = {},
                onPlayClick = {},
                onSurfaceTap = {},
                onSurfaceDoubleTap = {},
                onFullscreenClick = {},
                onOrientationChanged = {},
                surfaceHostGeneration = 0,
                onPreviewCreated = {},
                onPreviewReleased = {},
                onPreviewSurfaceReadyChanged = {}
            )
        }
    }
}
