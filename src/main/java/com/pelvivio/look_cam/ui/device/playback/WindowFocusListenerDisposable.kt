/*
 * Removes a window-focus listener from its tree observer when the owning Compose effect is
 * disposed.
 */
package com.pelvivio.look_cam.ui.device.playback

import android.view.ViewTreeObserver

import androidx.compose.runtime.DisposableEffectResult

class WindowFocusListenerDisposable(
    private val treeObserver: ViewTreeObserver,
    private val listener: ViewTreeObserver.OnWindowFocusChangeListener
) : DisposableEffectResult {
    override fun dispose() {
        // Skipped when the observer is no longer alive, since calling it on a dead observer throws
        // IllegalStateException.
        if (treeObserver.isAlive) {
            treeObserver.removeOnWindowFocusChangeListener(listener)
        }
    }
}
