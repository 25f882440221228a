/*
 * Cleanup for a Compose disposable effect on the photos screen, which undoes what the effect held
 * while it was active.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.compose.runtime.DisposableEffectResult

import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.common.SingleFlightAction

class PhotosBottomBarDisposable(
    private val onUiEvent: (UiEvent) -> Unit,
    private val filterDialogAction: SingleFlightAction
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition. It shows the photos tab bottom bar again, then
     * releases the filter dialog action.
     */
    override fun dispose() {
        onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.PHOTOS))
        filterDialogAction.release()
    }
}
