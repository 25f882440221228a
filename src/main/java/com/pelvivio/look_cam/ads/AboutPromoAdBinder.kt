/*
 * Wraps a FeedAdSlotController and forwards every lifecycle, binding and consent call to it
 * unchanged, so callers see only the slot operations.
 */
package com.pelvivio.look_cam.ads

import android.view.ViewGroup

class AboutPromoAdBinder(
    private val controller: FeedAdSlotController
) {
    /**
     * Named arguments pass both the container and the visibility callback, which receives a
     * Boolean on each change, through to the controller's bind.
     */
    fun bind(
        container: ViewGroup,
        onVisibilityChanged: (Boolean) -> Unit
    ) {
        controller.bind(
            container = container,
            onVisibilityChanged = onVisibilityChanged
        )
    }

    fun unbind() {
        controller.unbind()
    }

    fun init() {
        controller.init()
    }

    fun onResume() {
        controller.onResume()
    }

    fun onPause() {
        controller.onPause()
    }

    fun onDestroy() {
        controller.onDestroy()
    }

    fun ensureDisplayedOrLoad() {
        controller.ensureDisplayedOrLoad()
    }

    fun refreshForConsent(forceReload: Boolean) {
        controller.refreshForConsent(forceReload)
    }
}
