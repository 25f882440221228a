/*
 * Calls release on the dialog's single-flight action when its Compose DisposableEffect is
 * disposed.
 */
package com.pelvivio.look_cam.ui.message

import androidx.compose.runtime.DisposableEffectResult
import com.pelvivio.look_cam.ui.common.SingleFlightAction

class SingleFlightReleaseDisposable(
    private val filterDialogAction: SingleFlightAction,
) : DisposableEffectResult {
    override fun dispose() {
        filterDialogAction.release()
    }
}
