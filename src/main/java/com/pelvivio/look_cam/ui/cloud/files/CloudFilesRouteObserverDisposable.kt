/*
 * When its Compose effect is disposed, removes one observer from the owner's lifecycle, so that
 * observer gets no further events from it.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class CloudFilesRouteObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
