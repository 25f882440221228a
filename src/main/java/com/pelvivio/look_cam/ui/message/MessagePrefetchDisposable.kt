/*
 * Clears the image prefetcher's active state when its Compose DisposableEffect is disposed.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.runtime.DisposableEffectResult

class MessagePrefetchDisposable(
    private val imagePrefetcher: MessageImagePrefetcher,
) : DisposableEffectResult {
    override fun dispose() {
        imagePrefetcher.clearActive()
    }
}
