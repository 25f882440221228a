/*
 * Forwards a start error's observed device status, stamped with the current wall-clock time, to
 * publishObservedStatus. An error with no observed status publishes nothing.
 */
package com.pelvivio.look_cam.ui.device.live

import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.ui.device.LivePreviewUiError

internal suspend fun reportPreviewError(
    uiError: LivePreviewUiError,
    route: LiveViewRoute,
    vm: LiveViewViewModel,
) {
    publishObservedStatus(
        route,
        vm,
        uiError.observedStatus ?: return,
        System.currentTimeMillis(),
    )
}
