/*
 * Turns a mostly horizontal drag into a single Left or Right swipe callback, fired when the finger
 * lifts. Each gesture follows only its first pointer and adds up its movement into one pan offset.
 * The axis is chosen once, when either axis passes touch slop, and a vertical gesture is dropped
 * straight away. For a horizontal gesture the direction comes from the sign of the pan, and the
 * direction and its permission are checked again on every event. While the swipe is allowed, its
 * moves are consumed, and on release shouldTriggerSwipe compares the travel since swipeStartX with
 * thresholdPx.
 */
package com.pelvivio.look_cam.ui.common

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChanged
import kotlin.math.abs

fun Modifier.edgeHorizontalSwipeSwitch(
    enabled: Boolean,
    thresholdPx: Float,
    canSwipeLeft: Boolean,
    canSwipeRight: Boolean,
    canStartSwipe: (HorizontalSwipeDirection) -> Boolean,
    onSwipe: (HorizontalSwipeDirection) -> Unit
): Modifier {
    // Returns the modifier unchanged, with no input handling, when it is disabled, when the
    // threshold is zero or negative, or when neither direction is allowed.
    if (!enabled || thresholdPx <= 0f || (!canSwipeLeft && !canSwipeRight)) {
        return this
    }

    // Any change to these keys restarts the input block, so new flags and lambdas take effect.
    return pointerInput(enabled, thresholdPx, canSwipeLeft, canSwipeRight, canStartSwipe, onSwipe) {
        awaitEachGesture {
            // requireUnconsumed = false lets a down that a child has already consumed still start
            // tracking.
            val down = awaitFirstDown(requireUnconsumed = false)
            var totalPan = Offset.Zero
            var swipeDirection: HorizontalSwipeDirection? = null
            var swipeStartX = 0f
            var canTriggerSwipe = false
            var gestureChosenAxis = false
            var isHorizontalSwipeGesture = false
            var change: PointerInputChange = down

            while (true) {
                val event = awaitPointerEvent()
                // If the first pointer is missing from an event, tracking of this gesture stops.
                val trackedPointer = event.changes.firstOrNull { it.id == down.id } ?: break
                change = trackedPointer
                totalPan += change.position - change.previousPosition
                val absX = abs(totalPan.x)
                val absY = abs(totalPan.y)

                // With a slop of 8, a pan of (12, 5) makes the gesture horizontal and (5, 12)
                // makes it vertical; equal distances count as vertical.
                if (!gestureChosenAxis &&
                    (absX >= viewConfiguration.touchSlop || absY >= viewConfiguration.touchSlop)
                ) {
                    isHorizontalSwipeGesture = absX > absY
                    gestureChosenAxis = true
                    if (!isHorizontalSwipeGesture) {
                        // Ends this gesture without consuming anything, so other handlers keep
                        // vertical drags.
                        return@awaitEachGesture
                    }
                }

                if (isHorizontalSwipeGesture) {
                    val currentDirection = currentSwipeDirection(totalPan)
                    val directionChanged = currentDirection != swipeDirection
                    val wasTriggerable = canTriggerSwipe
                    swipeDirection = currentDirection
                    // canStartSwipe is asked again on every event, so it can allow or block a
                    // swipe partway through.
                    canTriggerSwipe = currentDirection != null &&
                        canHandleSwipeDirection(
                            canSwipeLeft = canSwipeLeft,
                            canSwipeRight = canSwipeRight,
                            direction = currentDirection
                        ) &&
                        canStartSwipe(currentDirection)
                    // 刚变为可触发或方向改变时重新记录起点
                    if (canTriggerSwipe && (directionChanged || !wasTriggerable)) {
                        // Example: a right swipe first allowed at x = 20 with threshold 100 needs
                        // x >= 120 on release; if it turns left at x = -1, it needs x <= -101.
                        swipeStartX = totalPan.x
                    }
                }

                if (!change.pressed) {
                    if (isHorizontalSwipeGesture && canTriggerSwipe) {
                        change.consumeIfMoved()
                        // onSwipe runs only when this returns a direction.
                        shouldTriggerSwipe(
                            currentDirection = swipeDirection,
                            canStartSwipe = canTriggerSwipe,
                            canSwipeLeft = canSwipeLeft,
                            canSwipeRight = canSwipeRight,
                            totalPan = totalPan,
                            swipeStartX = swipeStartX,
                            thresholdPx = thresholdPx
                        )?.let(onSwipe)
                    }
                    break
                }

                // Moves are consumed only while a swipe could fire.
                if (isHorizontalSwipeGesture && canTriggerSwipe && change.positionChanged()) {
                    change.consume()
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

/**
 * A pan with x exactly zero has no direction.
 */
private fun currentSwipeDirection(totalPan: Offset): HorizontalSwipeDirection? {
    return when {
        totalPan.x < 0f -> HorizontalSwipeDirection.Left
        totalPan.x > 0f -> HorizontalSwipeDirection.Right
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
        null -> false
    }
}

private fun shouldTriggerSwipe(
    currentDirection: HorizontalSwipeDirection?,
    canStartSwipe: Boolean,
    canSwipeLeft: Boolean,
    canSwipeRight: Boolean,
    totalPan: Offset,
    swipeStartX: Float,
    thresholdPx: Float
): HorizontalSwipeDirection? {
    val direction = currentDirection ?: return null
    // Checks the direction and its permission again before testing distance.
    if (!canStartSwipe || !canHandleSwipeDirection(canSwipeLeft, canSwipeRight, direction)) {
        return null
    }
    val horizontalDistance = when (direction) {
        // Both comparisons are inclusive, so travel of exactly thresholdPx fires.
        HorizontalSwipeDirection.Left -> totalPan.x <= swipeStartX - thresholdPx
        HorizontalSwipeDirection.Right -> totalPan.x >= swipeStartX + thresholdPx
    }
    return direction.takeIf { horizontalDistance }
}
