/*
 * When its Compose effect is disposed, sends a ShowBottomBar event for the given tab owner. It
 * then calls release on the delete-confirm SingleFlightAction, in that order.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.common.SingleFlightAction

private class CloudFilesRouteShowBottomBarDisposable(
    private val onUiEvent: (UiEvent) -> Unit,
    private val owner: UiEvent.TopLevelTabOwner,
    private val deleteConfirmAction: SingleFlightAction,
) : DisposableEffectResult {
    override fun dispose() {
        onUiEvent(UiEvent.ShowBottomBar(owner))
        deleteConfirmAction.release()
    }
}
