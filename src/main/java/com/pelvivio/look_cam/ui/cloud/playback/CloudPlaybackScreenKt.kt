/*
 * Lays out the cloud playback page and turns touches on a drawn day bar into seconds of the day.
 * The page reads `uiState` and `presentation` and never changes them. The native video view and
 * the timeline view are passed out through callbacks when created and passed out as null when
 * released. Drags on the bar and on the timeline both go to the same begin, update and finish
 * scrub callbacks. In fullscreen, only the player box is composed.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ppcs.media.live.YuvRenderTarget
import com.pelvivio.look_cam.ppcs.media.preview.DisplayManagerView
import com.pelvivio.look_cam.ui.common.FullscreenEntrySource
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar

/**
 * Cloud playback page: top bar, day bar, player surface, day overview bar with the recorded
 * segments, the timeline and the segment list. Every callback of the route entry is wired here.
 */
@Composable
internal fun CloudPlaybackScreen(
    uiState: CloudPlaybackUiState,
    presentation: CloudPlaybackTimelinePresentation,
    isFullscreen: Boolean,
    onBack: () -> Unit,
    onOpenDatePicker: () -> Unit,
    onPreviousDate: () -> Unit,
    onNextDate: () -> Unit,
    onBeginOverviewScrub: (Int) -> Unit,
    onUpdateOverviewScrub: (Int) -> Unit,
    onFinishOverviewScrub: (Int) -> Unit,
    onDisplayViewChanged: (DisplayManagerView?) -> Unit,
    onTimelineViewChanged: (CloudPlaybackTimelineView?) -> Unit,
    onRenderTargetChanged: (YuvRenderTarget?) -> Unit,
    onToggleFullscreen: (FullscreenEntrySource) -> Unit,
) {
    // Needed to resolve the text resources held in `uiState.title` and `uiState.errorMessage`.
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxSize()) {
        // In fullscreen, the top bar and the day row are skipped, so the player box can take the
        // whole remaining height.
        if (!isFullscreen) {
            LookCamTopBar(title = uiState.title.asString(context), onNavigateUp = onBack)
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onPreviousDate) { Text("<") }
                // A blank `dayText` falls back to the raw `uiState.day`.
                Text(
                    text = presentation.dayText.ifBlank { uiState.day },
                    modifier = Modifier.weight(1f).clickable(onClick = onOpenDatePicker),
                )
                TextButton(onClick = onNextDate) { Text(">") }
            }
        }
        Box(
            modifier = if (isFullscreen) {
                Modifier.fillMaxWidth().weight(1f)
            } else {
                Modifier.fillMaxWidth().aspectRatio(16f / 9f)
            }.background(Color.Black),
        ) {
            // The factory runs once per created view and hands both the view and a frame sink to
            // the caller. `onRelease` sets both back to null, so the caller drops its references
            // when the view goes away.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { viewContext ->
                    DisplayManagerView(viewContext).also { view ->
                        view.setDisplayNum(1)
                        view.setLayout(1)
                        view.setExclusive(true)
                        onDisplayViewChanged(view)
                        onRenderTargetChanged(
                            YuvRenderTarget { yuv, width, height ->
                                view.currentDisplay().displayVideo(yuv, width, height, 0)
                                view.requestFrameRender()
                            },
                        )
                    }
                },
                onRelease = {
                    onRenderTargetChanged(null)
                    onDisplayViewChanged(null)
                },
            )
            // The spinner shows while the day is loading or while a playback source is being
            // resolved.
            if (uiState.isLoading || uiState.isResolvingPlayback) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            }
            TextButton(
                onClick = { onToggleFullscreen(FullscreenEntrySource.ManualButton) },
                modifier = Modifier.align(Alignment.BottomEnd),
            ) { Text(stringResource(R.string.multi_preview_action_fullscreen), color = Color.White) }
        }
        // `return@Column` leaves only the Column lambda, so nothing below the player is composed
        // in fullscreen.
        if (isFullscreen) return@Column
        // The width is kept in state so the pointer handler reads the current width. That handler
        // is keyed on `Unit` and is never restarted. The width starts at 1 and is kept at least 1,
        // so the division below never divides by zero. Example: with an inner width of 720 px, a
        // touch at x = 360 gives progress 0.5, which is second 43,200.
        val barWidthPx = remember { mutableFloatStateOf(1f) }
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(24.dp)
                .padding(horizontal = 8.dp)
                .onSizeChanged { barWidthPx.floatValue = it.width.coerceAtLeast(1).toFloat() }
                .pointerInput(Unit) {
                    // `awaitEachGesture` runs `scrubOverviewBar` again for every new touch gesture
                    // on the bar.
                    awaitEachGesture {
                        scrubOverviewBar(
                            onBeginOverviewScrub,
                            {},
                            onFinishOverviewScrub,
                            onUpdateOverviewScrub,
                            barWidthPx,
                        )
                    }
                },
        ) {
            // There are 86,400 seconds in a day, and segments are placed in proportion to them.
            // Example: on an 800 px bar, a segment from 21,600 to 43,200 spans 200 to 400 px.
            val day = 24f * 60f * 60f
            drawRect(Color.LightGray)
            uiState.segments.forEach { segment ->
                val left = size.width * segment.beginSecond / day
                val right = size.width * segment.endSecond / day
                // Each segment is at least 1 px wide, so very short segments stay visible.
                drawRect(Color(0xFF2E7D32), Offset(left, 0f), Size((right - left).coerceAtLeast(1f), size.height))
            }
            // A 2 px marker is drawn at the selected second, using the same scale as the segments.
            val marker = size.width * presentation.selectedSecond / day
            drawRect(Color.Red, Offset(marker, 0f), Size(2f, size.height))
        }
        Text(text = presentation.segmentSummaryText, modifier = Modifier.padding(8.dp))
        // The timeline view reports positions with a day and a second. Only the second is
        // forwarded, into the same callbacks the bar uses. `update` pushes the current segments
        // and the selected second on each recomposition.
        AndroidView(
            modifier = Modifier.fillMaxWidth().height(120.dp),
            factory = { viewContext ->
                CloudPlaybackTimelineView(viewContext).also { view ->
                    view.onScrubStart = { onBeginOverviewScrub(it.second) }
                    view.onSecondChanged = { onUpdateOverviewScrub(it.second) }
                    view.onScrubEnd = { onFinishOverviewScrub(it.second) }
                    onTimelineViewChanged(view)
                }
            },
            update = { view -> view.setSegments(uiState.segments, presentation.selectedSecond) },
            onRelease = { onTimelineViewChanged(null) },
        )
        // An error message wins. Otherwise, the no-record text shows only once loading has
        // finished with no segments. Otherwise, nothing is shown.
        val message = uiState.errorMessage?.asString(context)
            ?: if (!uiState.isLoading && uiState.segments.isEmpty()) stringResource(R.string.cloud_no_record_data) else null
        if (message != null) {
            Text(text = message, modifier = Modifier.padding(8.dp))
        }
        // `weight(1f)` gives the list the height that is left and lets it scroll.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 8.dp)) {
            items(uiState.segments) { segment ->
                CloudPlaybackSegmentItem(ui = segment, onClick = { onFinishOverviewScrub(it.beginSecond) })
            }
        }
    }
}

/**
 * Handles one gesture. The down reports start, each move reports a change, the release reports
 * end, and losing the pointer reports cancel. Every x position is divided by the bar width and
 * clamped to 0..86,400 seconds, so drags past either edge stop at the day's bounds.
 */
private suspend fun AwaitPointerEventScope.scrubOverviewBar(
    onScrubStart: (Int) -> Unit,
    onScrubCancel: () -> Unit,
    onScrubEnd: (Int) -> Unit,
    onScrubChanged: (Int) -> Unit,
    barWidthPx: MutableFloatState,
) {
    // With `requireUnconsumed = false`, a down that another handler already consumed still starts
    // a scrub.
    val down = awaitFirstDown(requireUnconsumed = false)
    val startSecond = cloudPlaybackSecondForDayProgress(down.position.x / barWidthPx.floatValue)
    onScrubStart(startSecond)
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        // Only the pointer from the first down is followed, and other fingers are ignored.
        val change = event.changes.firstOrNull { it.id == down.id }
        // If an event no longer contains the tracked pointer, the gesture ends through the cancel
        // callback instead of the end callback.
        if (change == null) {
            onScrubCancel()
            return
        }
        val second = cloudPlaybackSecondForDayProgress(change.position.x / barWidthPx.floatValue)
        // On release, the position of the up event is the final second.
        if (!change.pressed) {
            onScrubEnd(second)
            change.consume()
            break
        }
        // Events where the pointer did not move report nothing.
        if (change.positionChanged()) {
            onScrubChanged(second)
            change.consume()
        }
    }
}
