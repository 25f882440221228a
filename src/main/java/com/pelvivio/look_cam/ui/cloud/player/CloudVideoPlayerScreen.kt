package com.pelvivio.look_cam.ui.cloud.player

import android.view.SurfaceHolder
import android.widget.VideoView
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.PlaybackCenterFeedback
import com.pelvivio.look_cam.ui.compose.interop.bindSingleAndDoubleTapGestures
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import kotlin.math.roundToLong

/**
 * Log tag used only by the surface callbacks in CloudVideoPlayerSurfaceHost, so surface lifecycle
 * lines can be filtered apart from other player logs.
 */
private const val CLOUD_VIDEO_PLAYER_SURFACE_TAG = "CloudVideoPlayerSurface"

/**
 * Holds no playback state of its own: it draws a black full-size box, picks one of two video hosts
 * by state.encryptedMode, then stacks spinner, error view, play/pause feedback, top chrome and
 * bottom controls in that order, so later children draw over earlier ones. Every user action
 * leaves through the callbacks, and the caller feeds results back as new state.
 */
@Composable
internal fun CloudVideoPlayerScreen(
    state: CloudVideoPlayerUiState,
    logger: Logger,
    isFullscreen: Boolean,
    playPauseFeedbackVisible: Boolean,
    playPauseFeedbackIsPlaying: Boolean,
    surfaceHostGeneration: Int,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onVideoViewCreated: (VideoView) -> Unit,
    onVideoViewReleased: (VideoView) -> Unit,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onSurfaceTap: () -> Unit,
    onSurfaceDoubleTap: () -> Unit,
    onPlayClick: () -> Unit,
    onFullscreenClick: () -> Unit,
    onSeekDrag: (Long) -> Unit,
    onSeekFinished: (Long) -> Unit,
    onOrientationChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // The AndroidView factories capture these tap lambdas only once, when the view is built, so
    // they read through updated state to reach whatever handlers the latest recomposition passed
    // in.
    val currentOnSurfaceTap by rememberUpdatedState(onSurfaceTap)
    val currentOnSurfaceDoubleTap by rememberUpdatedState(onSurfaceDoubleTap)
    // Keyed on the orientation value, so the callback fires on first composition and again each
    // time that value changes, not on every recomposition.
    LaunchedEffect(configuration.orientation) {
        onOrientationChanged(configuration.orientation)
    }
    // The larger of the navigation bar and system gesture insets is used so the controls clear
    // both; for example, a 0dp navigation bar with a 32dp gesture area gives 32dp.
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // Both bars stay up whenever the screen is not fullscreen or any of error, loading or
    // buffering is true; they hide only in fullscreen during normal playback with controlsVisible
    // false.
    val topChromeVisible = state.controlsVisible || !isFullscreen || state.isError || state.isLoading || state.isBuffering

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        if (state.encryptedMode) {
            // Changing surfaceHostGeneration disposes the current host, which runs its onRelease,
            // and builds a new DisplayManagerView with a fresh surface, so the caller can force a
            // new surface by bumping the number.
            key(surfaceHostGeneration) {
                CloudVideoPlayerSurfaceHost(
                    logger = logger,
                    onPreviewCreated = onPreviewCreated,
                    onPreviewReleased = onPreviewReleased,
                    onPreviewSurfaceReadyChanged = onPreviewSurfaceReadyChanged,
                    onSurfaceTap = { currentOnSurfaceTap() },
                    onSurfaceDoubleTap = { currentOnSurfaceDoubleTap() },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else {
            // The factory runs once per view instance, so onVideoViewCreated fires once per
            // VideoView, and onVideoViewReleased fires when this AndroidView leaves composition,
            // including when encryptedMode flips to true.
            AndroidView(
                factory = { context ->
                    VideoView(context).also { videoView ->
                        bindSingleAndDoubleTapGestures(
                            videoView = videoView,
                            onSingleTap = { currentOnSurfaceTap() },
                            onDoubleTap = { currentOnSurfaceDoubleTap() },
                        )
                        // Gestures are bound before the view is handed out, so taps work from the
                        // caller's first use of the view.
                        onVideoViewCreated(videoView)
                    }
                },
                modifier = Modifier.fillMaxSize(),
                onRelease = onVideoViewReleased,
            )
        }

        // The spinner shares the centre with the feedback icon; the feedback condition below
        // excludes these same states so the two never overlap.
        if (state.isBuffering || state.isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
            )
        }

        // Matches the parent and paints its own black background, hiding the video, and comes
        // after the spinner so it draws on top of it.
        if (state.isError) {
            CloudVideoPlayerError(
                onRetryClick = onRetryClick,
                modifier = Modifier.matchParentSize(),
            )
        }

        // Shown only when the centre is free: no error, buffering or loading, even if the caller
        // still asks for feedback.
        if (playPauseFeedbackVisible && !state.isError && !state.isBuffering && !state.isLoading) {
            PlaybackCenterFeedback(
                modifier = Modifier.align(Alignment.Center),
                isPlaying = playPauseFeedbackIsPlaying,
            )
        }

        if (topChromeVisible) {
            // A blank title, whether empty or only whitespace, falls back to the default player
            // title string.
            CloudVideoPlayerTopChrome(
                deviceName = state.deviceName,
                title = state.title.ifBlank { stringResource(R.string.cloud_video_player_title) },
                onNavigateUp = onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
            )
        }

        // On error the bottom controls are dropped even outside fullscreen, while the top chrome
        // stays so the back button can still be reached.
        if (!state.isError && topChromeVisible) {
            CloudVideoPlayerBottomControls(
                state = state,
                isFullscreen = isFullscreen,
                bottomInset = bottomInset,
                onPlayClick = onPlayClick,
                onFullscreenClick = onFullscreenClick,
                onSeekDrag = onSeekDrag,
                onSeekFinished = onSeekFinished,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
    }
}

/**
 * Hosts the DisplayManagerView used in encrypted mode and reports surface readiness: true from
 * surfaceCreated, false from surfaceDestroyed and false again on release, so the caller's flag
 * ends false even if release comes without a destroy callback.
 */
@Composable
private fun CloudVideoPlayerSurfaceHost(
    logger: Logger,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onSurfaceTap: () -> Unit,
    onSurfaceDoubleTap: () -> Unit,
    modifier: Modifier = Modifier,
) {
    AndroidView(
        modifier = modifier,
        factory = { context ->
            DisplayManagerView(context).also { previewView ->
                bindSingleAndDoubleTapGestures(
                    videoView = previewView,
                    onSingleTap = onSurfaceTap,
                    onDoubleTap = onSurfaceDoubleTap,
                )
                // Created per view instance, so each rebuilt host gets its own callback and the
                // removal on release removes only that view's callback.
                val callback = object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        logger.d(CLOUD_VIDEO_PLAYER_SURFACE_TAG, "surfaceCreated view=${previewView.hashCode()}")
                        onPreviewSurfaceReadyChanged(true)
                    }

                    // Size changes are only logged and do not change readiness.
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                        logger.d(CLOUD_VIDEO_PLAYER_SURFACE_TAG, "surfaceChanged ${width}x$height")
                    }

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        logger.d(CLOUD_VIDEO_PLAYER_SURFACE_TAG, "surfaceDestroyed view=${previewView.hashCode()}")
                        onPreviewSurfaceReadyChanged(false)
                    }
                }
                // The callback is kept on the view so it can be detached on release.
                previewView.tag = callback
                // The callback is registered before onPreviewCreated, so it is already in place
                // before the caller starts using the view.
                previewView.holder.addCallback(callback)
                onPreviewCreated(previewView)
            }
        },
        onRelease = { previewView ->
            (previewView.tag as? SurfaceHolder.Callback)?.let { callback ->
                previewView.holder.removeCallback(callback)
            }
            onPreviewSurfaceReadyChanged(false)
            onPreviewReleased(previewView)
            previewView.tag = null
        },
    )
}

/**
 * The bar's height is the content height plus the status bar inset; the background fills the whole
 * height, while the top padding keeps the buttons and text below the status bar.
 */
@Composable
private fun CloudVideoPlayerTopChrome(
    deviceName: String,
    title: String,
    onNavigateUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val statusBarTopInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val contentHeight = dimensionResource(R.dimen.overlay_top_app_bar_content_height)
    val actionTouchSize = dimensionResource(R.dimen.toolbar_action_touch_size)
    val navigationSlotMarginStart = dimensionResource(R.dimen.toolbar_navigation_slot_margin_start)
    val actionSlotMarginEnd = dimensionResource(R.dimen.toolbar_action_slot_margin_end)
    val centerHostHorizontalPadding = dimensionResource(R.dimen.toolbar_center_host_horizontal_padding)
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(contentHeight + statusBarTopInset)
            .background(colorResource(R.color.translucent_black))
            .padding(top = statusBarTopInset),
    ) {
        // The button sits in the start slot at the toolbar touch size, the width that the title
        // column reserves on its start side.
        IconButton(
            onClick = onNavigateUp,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = navigationSlotMarginStart)
                .size(actionTouchSize),
            colors = IconButtonDefaults.iconButtonColors(contentColor = Color.White),
        ) {
            ComposableSingletonsCloudVideoPlayerScreenKt.backIcon()
        }

        // The start padding reserves the back button's slot and the end padding reserves an action
        // slot of the same touch size, so the text stays centred and never runs under the button;
        // for example, with a 48dp touch size, 4dp margins and 8dp padding, each side reserves
        // 60dp.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .padding(
                    start = actionTouchSize + navigationSlotMarginStart + centerHostHorizontalPadding,
                    end = actionTouchSize + actionSlotMarginEnd + centerHostHorizontalPadding,
                ),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A blank device name removes its line entirely, leaving only the title centred.
            if (deviceName.isNotBlank()) {
                Text(
                    text = deviceName,
                    color = Color.White,
                    fontSize = 12.sp,
                    textAlign = TextAlign.Center,
                    overflow = TextOverflow.Ellipsis,
                    softWrap = false,
                    maxLines = 1,
                )
            }
            // Forced onto a single line with an ellipsis so a long title cannot push the bar
            // taller than its fixed height.
            Text(
                text = title,
                color = Color.White,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1,
            )
        }
    }
}

/**
 * The row is laid out like the top chrome: its height is the control height plus bottomInset, and
 * bottom padding keeps the controls above the system bars.
 */
@Composable
private fun CloudVideoPlayerBottomControls(
    state: CloudVideoPlayerUiState,
    isFullscreen: Boolean,
    bottomInset: Dp,
    onPlayClick: () -> Unit,
    onFullscreenClick: () -> Unit,
    onSeekDrag: (Long) -> Unit,
    onSeekFinished: (Long) -> Unit,
    modifier: Modifier = Modifier,
) {
    val controlHeight = dimensionResource(R.dimen.chrome_action_row_height)
    val playPauseButtonSize = controlHeight
    // Raised to at least 1 so the slider range never collapses; a duration of 0 or less gives the
    // range 0f..1f.
    val durationMaxMs = state.durationMs.coerceAtLeast(1L)
    // The duration is capped at Int.MAX_VALUE before converting to Float; a 90000 ms duration
    // gives the range 0f..90000f.
    val sliderRange = 0f..durationMaxMs
        .coerceAtMost(Int.MAX_VALUE.toLong())
        .toFloat()
    val sliderMax = sliderRange.endInclusive
    val currentPositionMs = state.positionMs

    val seekEnabled = state.seekEnabled
    // Remembered against seekEnabled, position and range: any new positionMs from state replaces
    // the locally dragged value with the playback position, while drags in between write only to
    // this local state.
    val sliderProgressMs = remember(seekEnabled, currentPositionMs, sliderMax) {
        // The position is clamped into the range; with sliderMax 90000, a position of -5 becomes 0
        // and a position of 120000 becomes 90000.
        mutableFloatStateOf(currentPositionMs.coerceIn(0L, sliderMax.toLong()).toFloat())
    }
    // Clamped again because the stored value may come from an older range before the remember keys
    // update.
    val sliderValue = sliderProgressMs.floatValue.coerceIn(0f, sliderMax)

    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(controlHeight + bottomInset)
            .background(colorResource(R.color.translucent_black))
            .padding(bottom = bottomInset),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The play/pause button takes the full row height as its square size.
        IconButton(
            onClick = onPlayClick,
            modifier = Modifier.size(playPauseButtonSize),
        ) {
            // Icon and description follow isPlaying; before the video is prepared the icon is only
            // dimmed to 0.85 and the button still accepts clicks.
            Image(
                painter = painterResource(
                    if (state.isPlaying) R.mipmap.playback_pause else R.mipmap.playback_play,
                ),
                contentDescription = stringResource(
                    if (state.isPlaying) R.string.playback_action_pause else R.string.playback_action_play,
                ),
                modifier = Modifier
                    .size(32.dp)
                    .alpha(if (state.isPrepared) 1f else 0.85f),
            )
        }

        // Each drag is clamped, stored locally and reported as whole milliseconds through
        // onSeekDrag; when the gesture ends, onSeekFinished reports the last stored value, so a
        // drag ending at 1234.6 reports 1235.
        Slider(
            value = sliderValue,
            onValueChange = { value ->
                val progress = value.coerceIn(0f, sliderMax)
                sliderProgressMs.floatValue = progress
                onSeekDrag(progress.roundToLong())
            },
            modifier = Modifier
                .weight(1f)
                .padding(vertical = (controlHeight - 2.dp) / 2)
                .alpha(if (state.isPrepared) 1f else 0.65f),
            enabled = state.seekEnabled,
            valueRange = sliderRange,
            onValueChangeFinished = {
                onSeekFinished(sliderProgressMs.floatValue.roundToLong())
            },
            colors = SliderDefaults.colors(
                thumbColor = LookCamComposeColors.themeBlue,
                activeTrackColor = LookCamComposeColors.themeBlue,
                inactiveTrackColor = Color.White.copy(alpha = 0.36f),
                disabledThumbColor = Color.White.copy(alpha = 0.65f),
                disabledActiveTrackColor = Color.White.copy(alpha = 0.48f),
                disabledInactiveTrackColor = Color.White.copy(alpha = 0.28f),
            ),
        )

        // Only the duration is shown, not the current position; a blank text falls back to the
        // placeholder string.
        Text(
            modifier = Modifier
                .padding(start = 8.dp)
                .alpha(if (state.isPrepared) 1f else 0.75f),
            text = state.durationText.ifBlank { stringResource(R.string.playback_time_placeholder) },
            color = Color.White,
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
        )

        // Disabled while loading, and the icon's 0.45 alpha below mirrors that disabled state.
        IconButton(
            onClick = onFullscreenClick,
            modifier = Modifier.size(controlHeight),
            enabled = !state.isLoading,
        ) {
            // The icon shows exit-fullscreen or enter-fullscreen depending on isFullscreen, but
            // the description string stays the same in both states.
            Image(
                painter = painterResource(
                    if (isFullscreen) R.drawable.ic_fullscreen_exit else R.mipmap.video_fullscreen,
                ),
                contentDescription = stringResource(R.string.multi_preview_action_fullscreen),
                modifier = Modifier
                    .size(24.dp)
                    .alpha(if (state.isLoading) 0.45f else 1f),
            )
        }
    }
}

/**
 * Shows the generic failure message with a retry button centred over black; the caller sizes it to
 * the whole player.
 */
@Composable
private fun CloudVideoPlayerError(
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .background(Color.Black)
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(R.string.global_operation_failed),
            color = Color.White.copy(alpha = 0.82f),
            fontSize = 14.sp,
            textAlign = TextAlign.Center,
        )
        // The only action on the error view; retrying is left entirely to the caller's
        // onRetryClick.
        Button(
            modifier = Modifier.padding(top = 12.dp),
            onClick = onRetryClick,
            colors = ButtonDefaults.buttonColors(
                containerColor = LookCamComposeColors.themeBlue,
            ),
        ) {
            ComposableSingletonsCloudVideoPlayerScreenKt.retryButtonContent(this)
        }
    }
}

@Preview
@Composable
private fun CloudVideoPlayerScreenPreview() {
    // The preview renders only the error view, since the full screen needs live state and
    // callbacks.
    LookCamComposeTheme(false) {
        CloudVideoPlayerError(onRetryClick = {})
    }
}
