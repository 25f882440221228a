/*
 * Forwards each lifecycle, binding and consent call unchanged to its FeedAdSlotController. Unlike
 * AboutPromoAdBinder, its bind takes only the container and passes no visibility callback.
 */
package com.pelvivio.look_cam.ads

import android.view.ViewGroup

class DeviceFeedAdBinder(
    private val controller: FeedAdSlotController
) {
    fun bind(container: ViewGroup) {
        controller.bind(container)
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
