package com.pelvivio.look_cam.ui.compose.interop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

/**
 * Forwards the host lifecycle's events to [onEvent] while in composition, the way a legacy view
 * gets onResume/onPause from its activity. On joining, the events up to the current state are
 * replayed (so ON_START arrives at once when already started). [onDispose] runs when leaving
 * composition or when one of [keys] changes (the observer is then registered again).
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
    DisposableEffect(lifecycleOwner, *keys) {
        val observer = LifecycleEventObserver { _, event -> currentOnEvent(event) }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            currentOnDispose()
        }
    }
}
