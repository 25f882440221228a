/*
 * Returned from a Compose disposable effect so that, when disposed, the given lifecycle observer
 * is detached from its owner's lifecycle.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class SdVideoObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
