/*
 * Undoes a lifecycle observer registration when a Compose DisposableEffect leaves composition or
 * restarts.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Removes only the observer it was given, because adding the observer is left to the caller.
     */
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
