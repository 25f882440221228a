/*
 * Brackets a press: onPress fires at touch-down, and the finally block runs onRelease whether the
 * press completes, is cancelled or throws.
 */
package com.pelvivio.look_cam.ui.device.live

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.ui.geometry.Offset

internal suspend fun PressGestureScope.handlePress(
    offset: Offset,
    onPress: () -> Unit,
    onRelease: () -> Unit,
) {
    onPress()
    try {
        tryAwaitRelease()
    } finally {
        onRelease()
    }
}
