/*
 * Shows a device file's video on a native surface and layers a top bar, a bottom control row, a
 * center play/pause feedback and a loading or error overlay on top of it. DeviceFilePlaybackScreen
 * works out which layers to show from the UI state and the fullscreen and controls-visible flags,
 * then draws them in stacking order. The surface host builds one DisplayManagerView per
 * surfaceHostGeneration and reports whether its surface is ready through callbacks. On release, it
 * detaches its holder callback and reports not-ready before handing the view back. Bar progress
 * and time text come from playbackProgress, buildDurationText and formatMs.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.content.Context
import android.view.SurfaceHolder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.log.NoOpLogger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.component.PlaybackCenterFeedback
import com.pelvivio.look_cam.ui.compose.interop.bindSingleAndDoubleTapGestures
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

import java.util.Locale

/**
 * Log tag shared by every surface-host lifecycle message, so creation, change, destruction and
 * release lines for one view can be grouped by its identity hash.
 */
private const val SURFACE_HOST_TAG = "DeviceFilePlaybackHost"

@Composable
fun DeviceFilePlaybackScreen(
    state: DeviceFilePlaybackUiState,
    logger: Logger,
    isFullscreen: Boolean,
    controlsVisible: Boolean,
    playPauseFeedbackVisible: Boolean,
    playPauseFeedbackIsPlaying: Boolean,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onPlayClick: () -> Unit,
    onSurfaceTap: () -> Unit,
    onSurfaceDoubleTap: () -> Unit,
    onFullscreenClick: () -> Unit,
    onOrientationChanged: (Int) -> Unit,
    surfaceHostGeneration: Int,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // The surface view is created once, so taps always go through the latest callbacks.
    val currentOnSurfaceTap by rememberUpdatedState(onSurfaceTap)
    val currentOnSurfaceDoubleTap by rememberUpdatedState(onSurfaceDoubleTap)
    // The effect is keyed on the orientation value, so it runs on first composition and again on
    // each change; the caller therefore also receives the starting orientation, not only later
    // rotations.
    LaunchedEffect(configuration.orientation) {
        onOrientationChanged(configuration.orientation)
    }
    val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    // Takes the larger of the navigation-bar and system-gesture bottom insets, so the control row
    // clears whichever of the two reaches higher.
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // Chrome disappears only in fullscreen when the user has hidden it and nothing is busy or
    // failed. For example, fullscreen with controlsVisible false but isLoading true gives false
    // here, so the top bar and controls stay visible during the load.
    val hideAllControls = isFullscreen &&
        !controlsVisible &&
        !state.isError &&
        !state.isLoading &&
        !state.isResumingPlayback &&
        !state.isPlaybackActionRunning
    // Loading and resuming show the spinner overlay, so the center play/pause feedback is
    // suppressed for those states.
    val hidePlayPauseButton = state.isLoading || state.isResumingPlayback
    // In the error state the bottom row is dropped entirely, because the error overlay with its
    // retry button takes over the screen.
    val showOverlayControls = !state.isError && !hideAllControls

    // Children are drawn in order, so each later child sits above the earlier ones: surface, then
    // top bar, then controls, then feedback, then the error or loading overlay.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Changing surfaceHostGeneration discards the old AndroidView, running its onRelease, and
        // composes a new one whose factory creates a fresh DisplayManagerView.
        key(surfaceHostGeneration) {
            DeviceFilePlaybackSurfaceHost(
                logger = logger,
                onPreviewCreated = onPreviewCreated,
                onPreviewReleased = onPreviewReleased,
                onPreviewSurfaceReadyChanged = onPreviewSurfaceReadyChanged,
                onSurfaceTap = { currentOnSurfaceTap() },
                onSurfaceDoubleTap = { currentOnSurfaceDoubleTap() },
                modifier = Modifier.fillMaxSize(),
            )
        }
        if (!hideAllControls) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
                showBottomDivider = false,
                containerColor = Color.Black.copy(alpha = 0.52f),
                contentColor = Color.White,
            )
        }
        if (showOverlayControls) {
            DeviceFilePlaybackControls(
                state = state,
                isFullscreen = isFullscreen,
                bottomInset = bottomInset,
                onPlayClick = onPlayClick,
                onFullscreenClick = onFullscreenClick,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        // The feedback appears only when the caller requests it and neither the error screen nor
        // the spinner is showing.
        if (playPauseFeedbackVisible && !state.isError && !hidePlayPauseButton) {
            PlaybackCenterFeedback(
                isPlaying = playPauseFeedbackIsPlaying,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        when {
            // Error is checked first, so a state that is both failed and loading shows the error
            // screen and retry button rather than the spinner.
            state.isError -> {
                DeviceFilePlaybackError(
                    message = state.errorMessage.asStringResourceOrEmpty(),
                    onRetryClick = onRetryClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            hidePlayPauseButton -> {
                DeviceFilePlaybackLoading(modifier = Modifier.fillMaxSize())
            }
        }
    }
}

@Composable
private fun DeviceFilePlaybackSurfaceHost(
    logger: Logger,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onSurfaceTap: () -> Unit,
    onSurfaceDoubleTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The factory runs once per AndroidView instance, which is once per generation key. onRelease
    // then removes the stored holder callback, logs, reports the surface as not ready, passes the
    // view to onPreviewReleased and clears the tag. That order stops a late holder event from
    // reporting ready after the view has been released.
    AndroidView(
        modifier = modifier,
        factory = { context: Context ->
            lateinit var previewHost: DisplayManagerView
            previewHost = DisplayManagerView(context).also { host ->
                host.bindSingleAndDoubleTapGestures(
                    onSingleTap = onSurfaceTap,
                    onDoubleTap = onSurfaceDoubleTap,
                )
                val surfaceCallback = object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        logger.i(
                            SURFACE_HOST_TAG,
                            "preview.surface.created " +
                                "hash=${System.identityHashCode(previewHost)} " +
                                "frame=${holder.surfaceFrame}",
                        )
                        // Readiness is reported as soon as the surface exists; the frame logged
                        // here is the holder's current surface rectangle.
                        onPreviewSurfaceReadyChanged(true)
                    }

                    override fun surfaceChanged(
                        holder: SurfaceHolder,
                        format: Int,
                        width: Int,
                        height: Int,
                    ) {
                        logger.i(
                            SURFACE_HOST_TAG,
                            "preview.surface.changed " +
                                "hash=${System.identityHashCode(previewHost)} " +
                                "format=$format width=$width height=$height",
                        )
                        // A size or format change reports ready again, so a caller that saw a
                        // destroy followed by a recreate ends up with true.
                        onPreviewSurfaceReadyChanged(true)
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        logger.i(
                            SURFACE_HOST_TAG,
                            "preview.surface.destroyed hash=${System.identityHashCode(previewHost)}",
                        )
                        // Reports false once the holder's surface is gone, so the caller stops
                        // treating the surface as ready.
                        onPreviewSurfaceReadyChanged(false)
                    }
                }
                // Kept on the tag so onRelease can detach it from the holder.
                host.tag = surfaceCallback
                host.holder.addCallback(surfaceCallback)
                // The tap gestures and the holder callback are attached before this call, so the
                // caller receives a host that is already wired for readiness events.
                onPreviewCreated(host)
            }
            previewHost
        },
        onRelease = { host ->
            (host.tag as? SurfaceHolder.Callback)?.let { surfaceCallback ->
                host.holder.removeCallback(surfaceCallback)
            }
            logger.i(
                SURFACE_HOST_TAG,
                "preview.release hash=${System.identityHashCode(host)} " +
                    "hasWindowFocus=${host.hasWindowFocus()} " +
                    "visibility=${host.visibility}",
            )
            onPreviewSurfaceReadyChanged(false)
            onPreviewReleased(host)
            host.tag = null
        },
    )
}

/**
 * Bottom row with play/pause, a progress bar, position/duration text and a fullscreen toggle.
 * Enabled states and opacity follow the state's loading, resuming and action-running flags.
 */
@Composable
private fun DeviceFilePlaybackControls(
    state: DeviceFilePlaybackUiState,
    isFullscreen: Boolean,
    bottomInset: Dp,
    onPlayClick: () -> Unit,
    onFullscreenClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Play/pause is disabled while any load, resume or playback action is in progress. The
    // fullscreen button below checks only loading and resuming, so it stays usable while an action
    // runs.
    val disablePlaybackControls =
        state.isLoading || state.isResumingPlayback || state.isPlaybackActionRunning
    // The row is one action-row height plus the bottom inset tall and padded by that inset at the
    // bottom, so its content fits the action-row height just above the system bar.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(dimensionResource(R.dimen.chrome_action_row_height) + bottomInset)
            .background(colorResource(R.color.translucent_black))
            .padding(bottom = bottomInset),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(
            onClick = onPlayClick,
            modifier = Modifier.size(dimensionResource(R.dimen.chrome_action_row_height)),
            enabled = !disablePlaybackControls,
        ) {
            // The icon and its spoken description both follow isPlaying: a pause icon while
            // playing, a play icon otherwise.
            val playPauseIcon = painterResource(
                id = if (state.isPlaying) R.mipmap.playback_pause else R.mipmap.playback_play,
            )
            val playPauseDescription = stringResource(
                id = if (state.isPlaying) R.string.playback_action_pause else R.string.playback_action_play,
            )
            Image(
                painter = playPauseIcon,
                contentDescription = playPauseDescription,
                modifier = Modifier
                    .size(32.dp)
                    .alpha(
                        when {
                            // Opacity is 0.45 while an action runs or playback resumes, 0.85 when
                            // only loading, and 1 when the button is enabled. For example,
                            // isLoading alone with nothing else running gives 0.85.
                            state.isPlaybackActionRunning || state.isResumingPlayback -> 0.45f
                            state.isLoading -> 0.85f
                            !disablePlaybackControls -> 1f
                            else -> 0.45f
                        },
                    ),
            )
        }
        // Progress is passed as a lambda, so each update reads the current position and duration
        // from the state.
        LinearProgressIndicator(
            progress = {
                playbackProgress(state.positionMs, state.durationMs)
            },
            modifier = Modifier
                .weight(1f)
                .height(2.dp)
                .alpha(
                    when {
                        // The bar and the time text dim while loading or resuming, but they stay
                        // on screen so the last known position remains visible.
                        state.isLoading || state.isResumingPlayback -> 0.65f
                        else -> 1f
                    },
                ),
            color = LookCamComposeColors.themeBlue,
            trackColor = Color.White.copy(alpha = 0.36f),
        )
        Text(
            text = buildDurationText(state.positionMs, state.durationMs),
            modifier = Modifier
                .padding(start = 12.dp)
                .alpha(
                    when {
                        state.isLoading || state.isResumingPlayback -> 0.75f
                        else -> 1f
                    },
                ),
            color = Color.White,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // In fullscreen this button shows the exit icon, and otherwise the enter icon; the same
        // description string is used for both.
        IconButton(
            onClick = onFullscreenClick,
            modifier = Modifier.size(dimensionResource(R.dimen.chrome_action_row_height)),
            enabled = !state.isLoading && !state.isResumingPlayback,
        ) {
            Image(
                painter = painterResource(
                    id = if (isFullscreen) {
                        R.drawable.ic_fullscreen_exit
                    } else {
                        R.mipmap.video_fullscreen
                    },
                ),
                contentDescription = stringResource(R.string.multi_preview_action_fullscreen),
                modifier = Modifier
                    .size(24.dp)
                    .alpha(
                        if (state.isLoading || state.isResumingPlayback) 0.45f else 1f,
                    ),
            )
        }
    }
}

@Composable
private fun DeviceFilePlaybackLoading(
    modifier: Modifier = Modifier,
) {
    // The backdrop is translucent, so the video and the controls drawn beneath stay visible behind
    // the spinner.
    Box(
        modifier = modifier
            .background(Color.Black.copy(alpha = 0.38f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color.White)
    }
}

@Composable
private fun DeviceFilePlaybackError(
    message: String,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The backdrop is opaque and fills the whole box, so nothing drawn earlier shows through
    // behind the message and retry button.
    Box(
        modifier = modifier
            .background(Color.Black),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier.padding(horizontal = 32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = message,
                color = Color.White.copy(alpha = 0.82f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
            )
            Button(
                onClick = onRetryClick,
                modifier = Modifier.padding(top = 12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = LookCamComposeColors.themeBlue,
                ),
            ) {
                Text(text = stringResource(R.string.device_playback_retry))
            }
        }
    }
}

/**
 * Returns the playback fraction in [0, 1]. A zero or negative duration gives 0, and the position
 * is clamped to the duration. For example, 1000 ms of 28800 ms gives about 0.035, and a position
 * of 30000 ms gives 1.
 */
private fun playbackProgress(positionMs: Long, durationMs: Long): Float {
    val safeDuration = durationMs.coerceAtLeast(0L)
    if (safeDuration <= 0L) return 0f
    return (positionMs.coerceIn(0L, safeDuration).toFloat() / safeDuration.toFloat())
        .coerceIn(0f, 1f)
}

/**
 * Joins the two formatted times with a slash. For example, a position of 1000 ms and a duration of
 * 28800 ms give "00:01/00:28".
 */
private fun buildDurationText(positionMs: Long, durationMs: Long): String {
    return String.format(
        Locale.getDefault(),
        "%s/%s",
        formatMs(positionMs),
        formatMs(durationMs),
    )
}

/**
 * Whole seconds only, since integer division drops the remaining milliseconds, and negative input
 * becomes zero. The hour field appears only when there is at least one full hour. For example,
 * 3725000 ms is 3725 s, which gives "01:02:05", while 59999 ms is 59 s, which gives "00:59".
 */
private fun formatMs(ms: Long): String {
    val totalSeconds = (ms / 1000L).coerceAtLeast(0L)
    val hours = totalSeconds / 3600L
    val minutes = (totalSeconds % 3600L) / 60L
    val seconds = totalSeconds % 60L
    return if (hours > 0L) {
        String.format(Locale.getDefault(), "%02d:%02d:%02d", hours, minutes, seconds)
    } else {
        String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
    }
}

/**
 * Renders the screen in a paused, not-loading, not-failed state at 1 s of 28.8 s, with the
 * controls visible, a no-op logger and empty callbacks.
 */
@Preview(name = "Device playback loading", showBackground = true)
@Composable
private fun DeviceFilePlaybackScreenPreview() {
    LookCamComposeTheme {
        DeviceFilePlaybackScreen(
            state = DeviceFilePlaybackUiState(
                title = UiText.Dynamic("20250407160046.IPS"),
                isLoading = false,
                isPlaying = false,
                isError = false,
                positionMs = 1_000L,
                durationMs = 28_800L,
            ),
            logger = NoOpLogger,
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
            onPreviewSurfaceReadyChanged = {},
        )
    }
}
