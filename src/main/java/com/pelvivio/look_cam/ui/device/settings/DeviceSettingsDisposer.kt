/*
 * Undoes the settings screen's transient UI state when Compose disposes the effect that returned
 * this object.
 */
package com.pelvivio.look_cam.ui.device.settings

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.dialog.AppWaitDialogController

// Clears the submitting flag, dismisses the wait dialog and releases all pending actions.
class DeviceSettingsDisposer(
    private val waitDialog: AppWaitDialogController,
    private val deleteConfirmAction: SingleFlightAction,
    private val rebootConfirmAction: SingleFlightAction,
    private val resetConfirmAction: SingleFlightAction,
    private val destroyConfirmAction: SingleFlightAction,
    private val imeiEditAction: SingleFlightAction,
    private val lastSubmitting: MutableState<Boolean>,
) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change. The submitting
     * flag is cleared before the dialog closes. All five single-flight guards are then released,
     * so a retained guard cannot block the next entry.
     */
    override fun dispose() {
        lastSubmitting.value = false
        waitDialog.dismiss()
        deleteConfirmAction.release()
        rebootConfirmAction.release()
        resetConfirmAction.release()
        destroyConfirmAction.release()
        imeiEditAction.release()
    }
}
