/*
 * When the Compose disposable effect that returned this object is disposed, it releases the
 * single-flight action and dismisses any PayPal dialog still held in the shared state. It does not
 * clear that state itself.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle

class SingleFlightDialogDisposable(
    private val createOrderDialogAction: SingleFlightAction,
    private val payPalDialogState: MutableState<AppDialogHandle?>,
) : DisposableEffectResult {
    override fun dispose() {
        createOrderDialogAction.release()
        payPalDialogState.value?.dismiss()
    }
}
