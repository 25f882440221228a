package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.runtime.DisposableEffectResult

import com.pelvivio.look_cam.ui.dialog.AppWaitDialogController

/**
 * Disposable that dismisses the wait dialog when the screen leaves composition.
 */
private class WaitDialogDisposable(private val waitDialog: AppWaitDialogController) : DisposableEffectResult {
    /**
     * Runs on leaving composition, so the dialog does not outlive the screen.
     */
    override fun dispose() {
        waitDialog.dismiss()
    }
}
