/*
 * Tears down SD video editing when its Compose effect is disposed: it stops any download, leaves
 * edit mode, shows the Videos bottom bar again and releases the dialog action.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.ui.common.SingleFlightAction

class SdVideoExitEditDisposable(
    private val sdVm: SdVideoViewModel,
    private val onUiEvent: (UiEvent) -> Unit,
    private val cloudFilterDialogAction: SingleFlightAction
) : DisposableEffectResult {
    override fun dispose() {
        sdVm.cancelDownload()
        sdVm.exitEditMode()
        onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.VIDEOS))
        cloudFilterDialogAction.release()
    }
}
