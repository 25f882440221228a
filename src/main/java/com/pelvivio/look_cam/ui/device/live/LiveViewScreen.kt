/*
 * Renders the live camera screen as a stateless layer stack over a native preview view, placed in
 * a black full-screen Box. A DisplayManagerView is hosted through AndroidView. Loading or error
 * scrims, the top bar, top and bottom control chrome, a cloud tip and fullscreen-only overlays are
 * drawn over it. Every visible value comes from LiveViewUiState, and every user action goes out
 * through a callback. The only local state is the slider position. The preview view's lifecycle is
 * reported as created, surface ready or not ready, and released, and changing
 * surfaceHostGeneration tears the host down and builds a new one. Padding is computed from status
 * bar, top bar and bottom navigation or gesture insets, so overlays clear the system UI in both
 * windowed and fullscreen modes.
 */
package com.pelvivio.look_cam.ui.device.live

import android.view.SurfaceHolder
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.dimensionResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.interop.bindSingleAndDoubleTapGestures
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Chooses which layers to compose from the state flags. Error takes precedence over loading. The
 * full chrome and the lightweight overlays never appear together, because one branch is chosen by
 * chromeHidden.
 */
@Composable
fun LiveViewScreen(
    state: LiveViewUiState,
    logger: Logger,
    surfaceHostGeneration: Int,
    chromeVisible: Boolean,
    isFullscreen: Boolean,
    onNavigateUp: () -> Unit,
    onRetryClick: () -> Unit,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onPreviewTapped: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onMuteClick: () -> Unit,
    onTalkDown: () -> Unit,
    onTalkUp: () -> Unit,
    onCaptureClick: () -> Unit,
    onRecordClick: () -> Unit,
    onFlipHClick: () -> Unit,
    onFlipVClick: () -> Unit,
    onBrightnessClick: () -> Unit,
    onSaturationClick: () -> Unit,
    onBrightnessSeekStop: (Int) -> Unit,
    onSaturationSeekStop: (Int) -> Unit,
    onLedClick: () -> Unit,
    onLightClick: () -> Unit,
    onLockClick: () -> Unit,
    onQualityClick: () -> Unit,
    onCloudTipClick: () -> Unit,
    onOrientationChanged: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    val configuration = LocalConfiguration.current
    // Keyed on the orientation value, so it runs once on first composition and again only when
    // that value changes. Other configuration changes do not re-run it.
    LaunchedEffect(configuration.orientation) {
        onOrientationChanged(configuration.orientation)
    }

    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val topBarHeight = dimensionResource(id = R.dimen.top_app_bar_height)
    // Uses the larger of the navigation bar and system gesture insets, so the bottom chrome clears
    // whichever area is taller. For example, a 24dp navigation inset and a 32dp gesture inset give
    // 32dp.
    val bottomInset = maxOf(
        WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
        WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
    )
    // The 110dp is a fixed allowance for the bottom chrome's height, and LiveCloudTip adds another
    // 12dp. With a 24dp inset, the tip text therefore sits 146dp above the bottom edge.
    val cloudTipBottom = 110.dp + bottomInset
    // In fullscreen with the chrome toggled off only the lightweight overlays are shown.
    val chromeHidden = isFullscreen && !chromeVisible && !state.isError && !state.isLoading
    // When windowed, the chrome starts below the top bar. In fullscreen the top bar is still drawn
    // while the chrome is visible, but the chrome starts right under the status bar on the same
    // row, and LiveTopChrome shifts its buttons past the navigation slot. With a 24dp status bar
    // and a 56dp top bar, this gives 90dp windowed and 34dp in fullscreen.
    val chromeTopPadding = if (isFullscreen) statusBarTop + 10.dp else topBarHeight + statusBarTop + 10.dp
    // Used only by the hidden-chrome overlays. It is 2dp lower than the chrome padding.
    val overlayTopPadding = if (isFullscreen) statusBarTop + 12.dp else topBarHeight + statusBarTop + 12.dp

    // Children are drawn in declaration order, so the preview surface is at the bottom and the
    // talk overlay is on top of everything.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
    ) {
        // Changing surfaceHostGeneration drops this subtree. AndroidView then runs onRelease on
        // the old DisplayManagerView and its factory for a new one, giving a fresh view and
        // surface.
        key(surfaceHostGeneration) {
            LivePreviewSurfaceHost(
                logger = logger,
                onPreviewCreated = onPreviewCreated,
                onPreviewReleased = onPreviewReleased,
                onPreviewSurfaceReadyChanged = onPreviewSurfaceReadyChanged,
                onPreviewTapped = onPreviewTapped,
                modifier = Modifier.fillMaxSize(),
            )
        }

        when {
            state.isError -> {
                LivePreviewError(
                    message = state.errorMessage.asStringResourceOrEmpty(),
                    onRetryClick = onRetryClick,
                    modifier = Modifier.fillMaxSize(),
                )
            }
            // A quality switch shows the same spinner as loading. chromeHidden ignores
            // isSwitchingQuality, so in hidden-chrome fullscreen the spinner appears alongside
            // only the lightweight overlays.
            state.isLoading || state.isSwitchingQuality -> {
                LivePreviewLoading(modifier = Modifier.fillMaxSize())
            }
        }

        // Shown whenever the chrome is not hidden, which includes fullscreen with the chrome
        // toggled on.
        if (!chromeHidden) {
            LookCamTopBar(
                title = state.title.asStringResource(),
                onNavigateUp = onNavigateUp,
                modifier = Modifier.align(Alignment.TopCenter),
                containerColor = Color.Black.copy(alpha = 0.52f),
                contentColor = Color.White,
            )
        }

        if (!chromeHidden) {
            LiveTopChrome(
                state = state,
                isFullscreen = isFullscreen,
                topPadding = chromeTopPadding,
                onBrightnessClick = onBrightnessClick,
                onSaturationClick = onSaturationClick,
                onLedClick = onLedClick,
                onLightClick = onLightClick,
                onLockClick = onLockClick,
                onToggleFullscreen = onToggleFullscreen,
                onQualityClick = onQualityClick,
                onBrightnessSeekStop = onBrightnessSeekStop,
                onSaturationSeekStop = onSaturationSeekStop,
                modifier = Modifier.align(Alignment.TopCenter),
            )

            LiveBottomChrome(
                state = state,
                isFullscreen = isFullscreen,
                bottomInsetHeight = bottomInset,
                onMuteClick = onMuteClick,
                onTalkDown = onTalkDown,
                onTalkUp = onTalkUp,
                onCaptureClick = onCaptureClick,
                onRecordClick = onRecordClick,
                onFlipHClick = onFlipHClick,
                onFlipVClick = onFlipVClick,
                modifier = Modifier.align(Alignment.BottomCenter),
            )

            // The cloud tip is omitted in fullscreen even when the chrome is visible.
            if (!isFullscreen) {
                LiveCloudTip(
                    type = state.cloudTipType,
                    bottomChromeHeight = cloudTipBottom,
                    onClick = onCloudTipClick,
                    modifier = Modifier.align(Alignment.BottomCenter),
                )
            }
        } else {
            // Reached only when chromeHidden holds, which means fullscreen, no error and not
            // loading. A blank or whitespace-only displayName falls back to the device id.
            LiveDeviceNameOverlay(
                text = state.displayName.ifBlank { state.deviceId },
                topPadding = overlayTopPadding,
                modifier = Modifier.align(Alignment.TopStart),
            )

            if (isFullscreen) {
                LiveQualityButton(
                    state = state,
                    onClick = onQualityClick,
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(top = overlayTopPadding, end = 12.dp),
                )
                // LiveTopChrome normally shows the recording timer. It is not composed in this
                // branch, so the timer is repeated here.
                if (state.isRecording) {
                    LiveRecordingIndicator(
                        recordSeconds = state.recordSeconds,
                        modifier = Modifier
                            .align(Alignment.TopCenter)
                            .padding(top = overlayTopPadding),
                    )
                }
            }
        }

        // Independent of chrome visibility. It is drawn last, so it stays above the scrims and
        // controls.
        if (state.isSpeaking) {
            LiveTalkOverlay(modifier = Modifier.align(Alignment.Center))
        }
    }
}

/**
 * Creates the preview view once per composition instance, which means once per
 * surfaceHostGeneration. It wires tap handling and a SurfaceHolder callback, then hands the view
 * to onPreviewCreated. Surface readiness is reported separately from the view's lifetime, because
 * the holder can create and destroy its surface while the view object lives on.
 */
@Composable
private fun LivePreviewSurfaceHost(
    logger: Logger,
    onPreviewCreated: (DisplayManagerView) -> Unit,
    onPreviewReleased: (DisplayManagerView) -> Unit,
    onPreviewSurfaceReadyChanged: (Boolean) -> Unit,
    onPreviewTapped: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // On release, the callback is removed first, so a later surfaceDestroyed cannot report on the
    // discarded view. Readiness is then forced to false before onPreviewReleased runs, and the tag
    // is cleared last.
    AndroidView(
        factory = { factoryContext ->
            DisplayManagerView(factoryContext).apply {
                // Single and double taps both go to the same callback, so either one toggles the
                // chrome through onPreviewTapped.
                bindSingleAndDoubleTapGestures(
                    onSingleTap = onPreviewTapped,
                    onDoubleTap = onPreviewTapped,
                )
                val callback = object : SurfaceHolder.Callback {
                    override fun surfaceCreated(holder: SurfaceHolder) {
                        // this@apply is the DisplayManagerView, not the callback. Its identity
                        // hash lets create, destroy and release log lines be matched to one view
                        // instance.
                        logger.d(
                            LIVE_VIEW_SURFACE_TAG,
                            "preview.surfaceCreated hash=${System.identityHashCode(this@apply)}",
                        )
                        onPreviewSurfaceReadyChanged(true)
                    }

                    // Only surface existence matters to the caller, so size and format changes are
                    // ignored.
                    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

                    override fun surfaceDestroyed(holder: SurfaceHolder) {
                        logger.d(
                            LIVE_VIEW_SURFACE_TAG,
                            "preview.surfaceDestroyed hash=${System.identityHashCode(this@apply)}",
                        )
                        onPreviewSurfaceReadyChanged(false)
                    }
                }
                // The callback is kept in the tag so it can be detached again on release.
                tag = callback
                holder.addCallback(callback)
                // Called last, after the gestures and the surface callback are in place.
                onPreviewCreated(this)
            }
        },
        modifier = modifier,
        onRelease = { view ->
            (view.tag as? SurfaceHolder.Callback)?.let { callback ->
                view.holder.removeCallback(callback)
            }
            logger.d(
                LIVE_VIEW_SURFACE_TAG,
                "preview.release hash=${System.identityHashCode(view)} hasWindowFocus=${view.hasWindowFocus()} visibility=${view.visibility}",
            )
            onPreviewSurfaceReadyChanged(false)
            onPreviewReleased(view)
            view.tag = null
        },
    )
}

/**
 * Lays out a row of controls with the quality button, then the brightness and saturation sliders
 * if they are open, then a centered recording timer. When the device is locked, the row shows only
 * the lock button in place of all the adjustment buttons.
 */
@Composable
private fun LiveTopChrome(
    state: LiveViewUiState,
    isFullscreen: Boolean,
    topPadding: Dp,
    onBrightnessClick: () -> Unit,
    onSaturationClick: () -> Unit,
    onLedClick: () -> Unit,
    onLightClick: () -> Unit,
    onLockClick: () -> Unit,
    onToggleFullscreen: () -> Unit,
    onQualityClick: () -> Unit,
    onBrightnessSeekStop: (Int) -> Unit,
    onSaturationSeekStop: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // In fullscreen the chrome shares its row with the top bar. The sum of the toolbar touch size,
    // the navigation slot margin and the center padding pushes the first button past the
    // navigate-up slot. When windowed, the row sits below the bar, so no offset is needed.
    val navigationStart = if (isFullscreen) {
        dimensionResource(R.dimen.toolbar_action_touch_size) +
            dimensionResource(R.dimen.toolbar_navigation_slot_margin_start) +
            dimensionResource(R.dimen.toolbar_center_host_horizontal_padding)
    } else {
        0.dp
    }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 10.dp, top = topPadding, end = 10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lock button has no weight, so the quality button follows it immediately rather
            // than sitting at the row's end.
            if (state.isLockDevice) {
                IconButton(
                    onClick = onLockClick,
                    modifier = Modifier
                        .padding(start = navigationStart)
                        .size(45.dp),
                ) {
                    Text(text = "🔒", color = Color.White, fontSize = 16.sp)
                }
            } else {
                // weight(1f) takes the remaining width, which pushes LiveQualityButton to the end
                // of the row.
                Row(modifier = Modifier.weight(1f).padding(start = navigationStart)) {
                    LiveSmallIconButton(
                        iconRes = if (state.showBrightnessSeekbar) {
                            R.mipmap.video_icon_brightness_pressed
                        } else {
                            R.mipmap.video_icon_brightness
                        },
                        contentDescription = stringResource(R.string.live_view_brightness),
                        onClick = onBrightnessClick,
                    )
                    LiveSmallIconButton(
                        iconRes = if (state.showSaturationSeekbar) {
                            R.mipmap.video_icon_compared_pressed
                        } else {
                            R.mipmap.video_icon_compared
                        },
                        contentDescription = stringResource(R.string.live_view_saturation),
                        onClick = onSaturationClick,
                    )
                    // The LED and light buttons appear only when their show flags are set. Their
                    // icon switches to the pressed variant while the feature is enabled.
                    if (state.showLed) {
                        LiveSmallIconButton(
                            iconRes = if (state.ledEnabled) R.mipmap.video_icon_led_pressed else R.mipmap.video_icon_led,
                            contentDescription = stringResource(R.string.live_view_led),
                            onClick = onLedClick,
                        )
                    }
                    if (state.showLight) {
                        LiveSmallIconButton(
                            iconRes = if (state.lightEnabled) R.mipmap.video_icon_light_pressed else R.mipmap.video_icon_light,
                            contentDescription = stringResource(R.string.live_view_light),
                            onClick = onLightClick,
                        )
                    }
                    // The icon swaps to the exit variant in fullscreen, while the same callback
                    // toggles both ways.
                    LiveSmallIconButton(
                        iconRes = if (isFullscreen) R.drawable.ic_fullscreen_exit else R.drawable.ic_fullscreen,
                        contentDescription = stringResource(R.string.multi_preview_action_fullscreen),
                        onClick = onToggleFullscreen,
                    )
                }
            }

            LiveQualityButton(
                state = state,
                onClick = onQualityClick,
            )
        }

        // The two slider flags are checked independently, so both sliders can be open at once.
        if (state.showBrightnessSeekbar) {
            LiveAdjustmentSlider(
                iconRes = R.mipmap.video_icon_brightness_pressed,
                value = state.brightness,
                onValueChangeFinished = onBrightnessSeekStop,
                modifier = Modifier.padding(top = 8.dp),
            )
        }
        if (state.showSaturationSeekbar) {
            LiveAdjustmentSlider(
                iconRes = R.mipmap.video_icon_compared_pressed,
                value = state.saturation,
                onValueChangeFinished = onSaturationSeekStop,
                modifier = Modifier.padding(top = 8.dp),
            )
        }

        // This timer is composed only with the full chrome. LiveViewScreen draws its own copy when
        // the chrome is hidden.
        if (state.isRecording) {
            LiveRecordingIndicator(
                recordSeconds = state.recordSeconds,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .padding(top = 10.dp),
            )
        }
    }
}

/**
 * Shows a pill with a small dot and an elapsed time in minutes and seconds from formatLiveTime.
 */
@Composable
private fun LiveRecordingIndicator(
    recordSeconds: Int,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x661A1A1A))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .padding(end = 6.dp)
                .size(8.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Red),
        )
        Text(
            text = formatLiveTime(recordSeconds),
            color = Color.White,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun LiveSmallIconButton(
    iconRes: Int,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    IconButton(
        onClick = onClick,
        modifier = modifier.size(45.dp),
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(25.dp),
        )
    }
}

@Composable
private fun LiveQualityButton(
    state: LiveViewUiState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // During a quality switch, clicks are disabled and the text and background are dimmed.
    val enabled = !state.isSwitchingQuality
    val contentAlpha = if (enabled) Color.White else Color.White.copy(alpha = 0.68f)
    Row(
        modifier = modifier
            .height(32.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(if (enabled) Color(0x661A1A1A) else Color(0x4D1A1A1A))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = state.qualityTitle,
            color = contentAlpha,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The battery icon appears only for battery types that batteryIconRes maps. Any other
        // value shows just the quality text.
        batteryIconRes(state.batteryType)?.let { iconRes ->
            Image(
                painter = painterResource(id = iconRes),
                contentDescription = null,
                modifier = Modifier
                    .padding(start = 4.dp)
                    .size(width = 32.dp, height = 18.dp),
            )
        }
    }
}

/**
 * Drags update only local state, and the device value is reported once when the finger lifts. The
 * range is 0 to 63 with 62 steps, which gives 64 positions, one per integer. A null value shows as
 * 0, and 70 would show as 63.
 */
@Composable
private fun LiveAdjustmentSlider(
    iconRes: Int,
    value: Int?,
    onValueChangeFinished: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on value, so the slider resets only when the incoming value changes. If the state
    // repeats the same value after a seek, the user's position stays.
    var sliderValue by remember(value) { mutableFloatStateOf((value ?: 0).coerceIn(0, 63).toFloat()) }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .height(30.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
        )
        Slider(
            value = sliderValue,
            onValueChange = { sliderValue = it.coerceIn(0f, 63f) },
            onValueChangeFinished = {
                onValueChangeFinished(sliderValue.roundToInt().coerceIn(0, 63))
            },
            valueRange = 0f..63f,
            steps = 62,
            modifier = Modifier
                .padding(start = 8.dp)
                .weight(1f),
            colors = SliderDefaults.colors(
                thumbColor = Color.White,
                activeTrackColor = LookCamComposeColors.themeBlue,
                inactiveTrackColor = Color.White.copy(alpha = 0.24f),
            ),
        )
    }
}

/**
 * Shows a card pinned to the bottom with six evenly spaced actions. Its bottom padding adds the
 * system inset so the icons clear the navigation or gesture area, and fullscreen uses tighter
 * padding.
 */
@Composable
private fun LiveBottomChrome(
    state: LiveViewUiState,
    isFullscreen: Boolean,
    bottomInsetHeight: Dp,
    onMuteClick: () -> Unit,
    onTalkDown: () -> Unit,
    onTalkUp: () -> Unit,
    onCaptureClick: () -> Unit,
    onRecordClick: () -> Unit,
    onFlipHClick: () -> Unit,
    onFlipVClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(topStart = 24.dp, topEnd = 24.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xFF161C23)),
        elevation = androidx.compose.material3.CardDefaults.elevatedCardElevation(defaultElevation = 12.dp),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    top = if (isFullscreen) 10.dp else 16.dp,
                    bottom = bottomInsetHeight + if (isFullscreen) 8.dp else 12.dp,
                ),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The mute action is disabled while a listening change is still in progress.
            LiveActionItem(
                iconRes = if (state.isListening) R.mipmap.video_tab_jy else R.mipmap.video_tab_jy_pressed,
                isActive = state.isListening,
                enabled = !state.isListeningSwitching,
                onClick = onMuteClick,
            )
            // Talk is press-and-hold. It starts on touch down and stops on lift, rather than
            // responding to a click.
            LiveActionItem(
                iconRes = if (state.isSpeaking) R.mipmap.video_tab_yy_pressed else R.mipmap.video_tab_yy,
                isActive = state.isSpeaking,
                onPress = onTalkDown,
                onRelease = onTalkUp,
            )
            // Capture, record and the two flip actions are plain click items. Only record shows an
            // active state.
            LiveActionItem(
                iconRes = R.mipmap.video_tab_camera,
                onClick = onCaptureClick,
            )
            LiveActionItem(
                iconRes = if (state.isRecording) R.mipmap.video_tab_video_pressed else R.mipmap.video_tab_video,
                isActive = state.isRecording,
                onClick = onRecordClick,
            )
            LiveActionItem(
                iconRes = R.mipmap.video_tab_zuoyou,
                onClick = onFlipHClick,
            )
            LiveActionItem(
                iconRes = R.mipmap.video_tab_shangxia,
                onClick = onFlipVClick,
            )
        }
    }
}

/**
 * Chooses the interaction in order: disabled means none, then press and release if both are given,
 * then click, then none. In the colors, active takes precedence over disabled, so a disabled item
 * that is active still shows the active look.
 */
@Composable
private fun LiveActionItem(
    iconRes: Int,
    isActive: Boolean = false,
    enabled: Boolean = true,
    onClick: (() -> Unit)? = null,
    onPress: (() -> Unit)? = null,
    onRelease: (() -> Unit)? = null,
) {
    val containerColor = when {
        isActive -> LookCamComposeColors.themeBlue.copy(alpha = 0.22f)
        !enabled -> Color.White.copy(alpha = 0.08f)
        else -> Color.White.copy(alpha = 0.12f)
    }
    val iconTint = when {
        isActive -> Color.White
        !enabled -> Color.White.copy(alpha = 0.42f)
        else -> Color.White.copy(alpha = 0.88f)
    }
    val baseModifier = Modifier
        .size(46.dp)
        .clip(RoundedCornerShape(12.dp))
        .background(containerColor)
    val interactiveModifier = if (!enabled) {
        baseModifier
    } else if (onPress != null && onRelease != null) {
        // Keyed on both lambdas, so the gesture detector restarts if either changes. onPress runs
        // on touch down, and tryAwaitRelease suspends until lift or cancel. Its result is ignored,
        // so onRelease runs whether the touch ended normally or was cancelled.
        baseModifier.pointerInput(onPress, onRelease) {
            detectTapGestures(
                onPress = {
                    onPress()
                    tryAwaitRelease()
                    onRelease()
                },
            )
        }
    } else if (onClick != null) {
        // enabled is always true on this path because the disabled case returned baseModifier
        // above.
        baseModifier.clickable(enabled = enabled, onClick = onClick)
    } else {
        baseModifier
    }

    Box(
        modifier = interactiveModifier,
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            colorFilter = ColorFilter.tint(iconTint),
        )
    }
}

/**
 * Composes nothing when the type is null. Otherwise it loads the full message and a key phrase for
 * the type and colors the last occurrence of that phrase in the message. The whole text is
 * clickable.
 */
@Composable
private fun LiveCloudTip(
    type: LiveCloudTipType?,
    bottomChromeHeight: Dp,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    if (type == null) return
    val resources = LocalResources.current
    val highlightColor = colorResource(id = R.color.title_blue)
    val tipText = when (type) {
        LiveCloudTipType.NotOpened -> R.string.live_cloud_not_opened to R.string.live_cloud_not_opened_key
        LiveCloudTipType.WillExpired -> R.string.live_cloud_will_expired to R.string.live_cloud_will_expired_key
        LiveCloudTipType.DidExpired -> R.string.live_cloud_did_expired to R.string.live_cloud_did_expired_key
    }
    val fullTip = resources.getString(tipText.first)
    val highlightText = resources.getString(tipText.second)
    // Only the final occurrence is highlighted. For example, with a full text of "Abc Go" and a
    // key of "Go", the index is 4, giving "Abc " plain, "Go" colored and an empty tail.
    val highlightIndex = fullTip.lastIndexOf(highlightText)
    val annotatedText = buildAnnotatedString {
        // A missing or blank key phrase falls back to plain text, so no empty styled span is
        // added.
        if (highlightIndex >= 0 && highlightText.isNotBlank()) {
            append(fullTip.substring(0, highlightIndex))
            withStyle(SpanStyle(color = highlightColor)) {
                append(highlightText)
            }
            append(fullTip.substring(highlightIndex + highlightText.length))
        } else {
            append(fullTip)
        }
    }
    Text(
        text = annotatedText,
        modifier = modifier
            .fillMaxWidth()
            .padding(start = 15.dp, end = 15.dp, bottom = bottomChromeHeight + 12.dp)
            .heightIn(min = 40.dp)
            .clickable(onClick = onClick),
        color = Color.White,
        fontSize = 14.sp,
    )
}

/**
 * Modifier order matters here. The first padding acts as a margin outside the background, while
 * the second pads the text inside the clipped background.
 */
@Composable
private fun LiveDeviceNameOverlay(
    text: String,
    topPadding: Dp,
    modifier: Modifier = Modifier,
) {
    Text(
        text = text,
        modifier = modifier
            .padding(start = 12.dp, top = topPadding)
            .clip(RoundedCornerShape(4.dp))
            .background(Color(0x661A1A1A))
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = Color.White,
        fontSize = 13.sp,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

@Composable
private fun LiveTalkOverlay(modifier: Modifier = Modifier) {
    // Shows a fixed talk icon on a rounded backdrop while the user is speaking.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0x661A1A1A))
            .padding(16.dp),
        contentAlignment = Alignment.Center,
    ) {
        Image(
            painter = painterResource(id = R.mipmap.video_tab_yy_pressed),
            contentDescription = null,
            modifier = Modifier.size(32.dp),
        )
    }
}

@Composable
private fun LivePreviewLoading(modifier: Modifier = Modifier) {
    // Shows a translucent scrim with a centered spinner. The preview stays faintly visible
    // underneath.
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.38f)),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator(color = Color.White)
    }
}

@Composable
private fun LivePreviewError(
    message: String,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows a nearly opaque scrim that hides the preview, with the message and a retry button
    // centered.
    Box(
        modifier = modifier.background(Color.Black.copy(alpha = 0.86f)),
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
                colors = ButtonDefaults.buttonColors(containerColor = LookCamComposeColors.themeBlue),
            ) {
                Text(text = stringResource(R.string.common_retry))
            }
        }
    }
}

/**
 * Maps only the listed battery type values to icons. Any other value returns null, and
 * LiveQualityButton then omits the image.
 */
private fun batteryIconRes(type: Int): Int? = when (type) {
    0 -> R.mipmap.batterylevel_0
    1 -> R.mipmap.batterylevel_1
    2 -> R.mipmap.batterylevel_2
    3 -> R.mipmap.batterylevel_3
    4 -> R.mipmap.batterylevel_4
    99 -> R.mipmap.batterylevel_99
    else -> null
}

/**
 * Negative input is clamped to 0. Minutes are not wrapped into hours, so 3725 seconds formats as
 * "62:05".
 */
private fun formatLiveTime(seconds: Int): String {
    val safeSeconds = seconds.coerceAtLeast(0)
    // Formats with the default locale, so the digits follow that locale's formatting rules.
    return String.format(Locale.getDefault(), "%02d:%02d", safeSeconds / 60, safeSeconds % 60)
}

/**
 * Shared log tag for the surface host's create, destroy and release messages.
 */
private const val LIVE_VIEW_SURFACE_TAG = "LiveViewSurfaceHost"

/**
 * Renders only a black full-size box inside the theme, not LiveViewScreen itself.
 */
@Preview(showBackground = true, showSystemUi = true)
@Composable
private fun LiveViewScreenPreview() {
    LookCamComposeTheme {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black))
    }
}
