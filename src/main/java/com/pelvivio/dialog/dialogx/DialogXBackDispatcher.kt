/*
 * Sends a system back press to the newest shown DialogX dialog that belongs to the given activity,
 * and returns true when a dialog took it.
 */
package com.pelvivio.dialog.dialogx

import android.app.Activity
import android.view.KeyEvent
import android.view.View
import com.kongzue.dialogx.dialogs.PopNotification
import com.kongzue.dialogx.dialogs.PopTip
import com.kongzue.dialogx.dialogs.WaitDialog
import com.kongzue.dialogx.interfaces.BaseDialog
import com.pelvivio.dialog.api.DialogBackDispatcher

/** 基于 DialogX 真实 DialogView 的 back 分发器。 */

object DialogXBackDispatcher : DialogBackDispatcher {
    override fun handleBackPressed(activity: Activity): Boolean {
        // The list is searched from its end. If nothing matches, it returns false and the caller
        // handles back.
        val target = BaseDialog.getRunningDialogList()
            .asReversed()
            .firstOrNull { dialog -> isBackTargetFor(dialog, activity) }
            ?: return false
        // A wait dialog swallows back without being sent the key.
        if (target is WaitDialog) return true

        // A synthetic back key-up goes to the dialog's root box, so the dialog's own key handling
        // decides what happens.
        target.dialogView
            ?.findViewById<View>(com.kongzue.dialogx.R.id.box_root)
            ?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        return true
    }

    private fun isBackTargetFor(dialog: BaseDialog, activity: Activity): Boolean {
        // Tips and notifications are skipped, so back goes to the dialog beneath them.
        return dialog !is PopTip &&
            dialog !is PopNotification &&
            dialog.ownActivity === activity &&
            dialog.isShow &&
            dialog.dialogView != null
    }
}
