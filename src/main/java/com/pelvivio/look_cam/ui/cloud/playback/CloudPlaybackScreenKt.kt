package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChanged

private suspend fun AwaitPointerEventScope.scrubOverviewBar(
    onScrubStart: (Int) -> Unit,
    onScrubCancel: () -> Unit,
    onScrubEnd: (Int) -> Unit,
    onScrubChanged: (Int) -> Unit,
    barWidthPx: MutableFloatState,
) {
    // Passing requireUnconsumed = false lets a press that another handler already consumed still
    // start a scrub.
    val down = awaitFirstDown(requireUnconsumed = false)
    // Touch x divided by bar width gives day progress, e.g. x = 150 on a 300 px bar gives 43,200.
    val startSecond = cloudPlaybackSecondForDayProgress(down.position.x / barWidthPx.floatValue)
    onScrubStart(startSecond)
    down.consume()
    while (true) {
        val event = awaitPointerEvent()
        val change = event.changes.firstOrNull { it.id == down.id }
        // If the tracked pointer is missing from an event, the scrub is cancelled and no end
        // second is reported.
        if (change == null) {
            onScrubCancel()
            return
        }
        val second = cloudPlaybackSecondForDayProgress(change.position.x / barWidthPx.floatValue)
        if (!change.pressed) {
            onScrubEnd(second)
            change.consume()
            break
        }
        // Only movement triggers onScrubChanged, so stationary events do not repeat the same
        // second.
        if (change.positionChanged()) {
            onScrubChanged(second)
            change.consume()
        }
    }
}
