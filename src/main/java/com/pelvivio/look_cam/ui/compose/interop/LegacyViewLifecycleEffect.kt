package com.pelvivio.look_cam.ui.compose.interop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.launch

/**
 * Forwards the host lifecycle's events to [onEvent] while in composition, the way a legacy view
 * gets onResume/onPause from its activity. It joins on the next frame, once the composition's launched
 * effects (a screen's event collector among them) have started, and the events up to the current state
 * are then replayed (so ON_START arrives then when already started, and what it emits is collected).
 * [onDispose] runs when leaving composition or when one of [keys] changes (the observer is then
 * registered again).
 */
@Composable
fun LegacyViewLifecycleEffect(
    vararg keys: Any?,
    onEvent: (Lifecycle.Event) -> Unit,
    onDispose: () -> Unit = {},
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    val currentOnEvent by rememberUpdatedState(onEvent)
    val currentOnDispose by rememberUpdatedState(onDispose)
    val scope = rememberCoroutineScope()
    DisposableEffect(lifecycleOwner, *keys) {
        val observer = LifecycleEventObserver { _, event -> currentOnEvent(event) }
        val join = scope.launch {
            withFrameNanos { }
            lifecycleOwner.lifecycle.addObserver(observer)
        }
        onDispose {
            join.cancel()
            lifecycleOwner.lifecycle.removeObserver(observer)
            currentOnDispose()
        }
    }
}
