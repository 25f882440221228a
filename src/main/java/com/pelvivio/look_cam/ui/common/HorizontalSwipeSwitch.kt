/*
 * Turns a horizontal drag into a single left or right swipe callback while leaving vertical drags
 * to other handlers. Each gesture follows only the first pointer down and adds up its movement.
 * Once the total passes the touch slop, the gesture is locked to one axis. While the lock is
 * horizontal, moves are consumed so parents do not scroll. On lift, shouldTriggerSwipe compares
 * the total with the threshold and the allowed directions, and all helpers judge the direction
 * through currentSwipeDirection.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import androidx.compose.ui.unit.dp
import kotlin.math.absoluteValue

val DefaultHorizontalSwipeSwitchThreshold = 48.dp

internal fun Modifier.horizontalSwipeSwitch(
    enabled: Boolean,
    thresholdPx: Float,
    canSwipeLeft: Boolean,
    canSwipeRight: Boolean,
    onSwipe: (HorizontalSwipeDirection) -> Unit
): Modifier {
    // Returns the modifier unchanged when no swipe could ever fire, so no pointer handler is
    // installed.
    if (!enabled || thresholdPx <= 0f || (!canSwipeLeft && !canSwipeRight)) {
        return this
    }

    // These keys restart the gesture loop when they change; onSwipe is not a key, so the lambda
    // captured when the loop started is the one called.
    return pointerInput(enabled, thresholdPx, canSwipeLeft, canSwipeRight) {
        awaitEachGesture {
            // Passing false for requireUnconsumed starts tracking even when a child already
            // consumed the down.
            val down = awaitFirstDown(requireUnconsumed = false)
            val trackedPointerId = down.id
            var totalDrag = Offset.Zero
            var horizontalSwipe = false
            var swipeAxisChosen = false

            while (true) {
                val event = awaitPointerEvent()
                val trackedChange = event.changes.firstOrNull { it.id == trackedPointerId }
                // Another handler consuming the pointer ends tracking, but only before the
                // horizontal lock, because after it this loop consumes the change itself.
                if (trackedChange == null || (trackedChange.isConsumed && !horizontalSwipe)) {
                    break
                }

                totalDrag += trackedChange.position - trackedChange.previousPosition
                // Lock the gesture to one axis once it passes the touch slop; vertical drags are released.
                if (!swipeAxisChosen) {
                    val absX = totalDrag.x.absoluteValue
                    val absY = totalDrag.y.absoluteValue
                    // With a slop of 8px, a total of (10, 3) locks horizontal and (3, 10) locks
                    // vertical and ends the gesture; a tie such as (9, 9) counts as vertical.
                    if (absX >= viewConfiguration.touchSlop || absY >= viewConfiguration.touchSlop) {
                        horizontalSwipe = absX > absY
                        swipeAxisChosen = true
                        if (!horizontalSwipe) {
                            break
                        }
                    }
                }

                // After a horizontal lock the loop exits without consuming when the drag heads in
                // a disallowed direction or now leans vertical, so a parent can take over.
                if (
                    shouldYieldToParent(
                        horizontalSwipe = horizontalSwipe,
                        totalDrag = totalDrag,
                        canSwipeLeft = canSwipeLeft,
                        canSwipeRight = canSwipeRight
                    )
                ) {
                    break
                }

                // The swipe is judged only on lift, using the whole accumulated drag.
                if (!trackedChange.pressed) {
                    if (horizontalSwipe) {
                        trackedChange.consumeIfMoved()
                        shouldTriggerSwipe(
                            horizontalSwipe = horizontalSwipe,
                            totalDrag = totalDrag,
                            canSwipeLeft = canSwipeLeft,
                            canSwipeRight = canSwipeRight,
                            threshold = thresholdPx
                        )?.let(onSwipe)
                    }
                    break
                }

                // Consuming each horizontal move keeps parents from scrolling while the swipe is
                // in progress.
                if (horizontalSwipe && trackedChange.positionChanged()) {
                    trackedChange.consume()
                }
            }
        }
    }
}

private fun PointerInputChange.consumeIfMoved() {
    if (positionChanged()) {
        consume()
    }
}

private fun currentSwipeDirection(
    horizontalSwipe: Boolean,
    totalDrag: Offset
): HorizontalSwipeDirection? {
    // The check is repeated on each call because the drag can turn steeper than 45 degrees after
    // the lock.
    if (!horizontalSwipe || totalDrag.x.absoluteValue <= totalDrag.y.absoluteValue) {
        return null
    }
    return when {
        totalDrag.x < 0f -> HorizontalSwipeDirection.Left
        totalDrag.x > 0f -> HorizontalSwipeDirection.Right
        else -> null
    }
}

private fun canHandleSwipeDirection(
    canSwipeLeft: Boolean,
    canSwipeRight: Boolean,
    direction: HorizontalSwipeDirection?
): Boolean {
    return when (direction) {
        HorizontalSwipeDirection.Left -> canSwipeLeft
        HorizontalSwipeDirection.Right -> canSwipeRight
        else -> false
    }
}

private fun shouldYieldToParent(
    horizontalSwipe: Boolean,
    totalDrag: Offset,
    canSwipeLeft: Boolean,
    canSwipeRight: Boolean
): Boolean {
    val direction = currentSwipeDirection(horizontalSwipe, totalDrag)
    return horizontalSwipe && !canHandleSwipeDirection(canSwipeLeft, canSwipeRight, direction)
}

private fun shouldTriggerSwipe(
    horizontalSwipe: Boolean,
    totalDrag: Offset,
    canSwipeLeft: Boolean,
    canSwipeRight: Boolean,
    threshold: Float
): HorizontalSwipeDirection? {
    val direction = currentSwipeDirection(horizontalSwipe, totalDrag)
    if (!canHandleSwipeDirection(canSwipeLeft, canSwipeRight, direction)) {
        return null
    }
    return when (direction) {
        // With a threshold of 48px, a total x of -50 gives Left and -30 gives null.
        HorizontalSwipeDirection.Left -> direction.takeIf { totalDrag.x <= -threshold }
        HorizontalSwipeDirection.Right -> direction.takeIf { totalDrag.x >= threshold }
        null -> null
    }
}
