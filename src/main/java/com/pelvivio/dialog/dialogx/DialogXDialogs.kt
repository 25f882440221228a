/*
 * Implements Dialogs by passing each show call to the presenter for that kind of dialog. The
 * presenter's handle is returned unchanged. The class holds no state of its own. All seven
 * presenters are injected, and the factory creates them after it has initialized DialogX. So every
 * call here runs against the global DialogX settings and the context the initializer stored.
 */
package com.pelvivio.dialog.dialogx

import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.WaitHandle
import com.pelvivio.dialog.api.listener.ActionSheetDialogListener
import com.pelvivio.dialog.api.listener.AlertDialogListener
import com.pelvivio.dialog.api.listener.CustomDialogListener
import com.pelvivio.dialog.api.listener.InputDialogListener
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomDialogSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.NotificationSpec
import com.pelvivio.dialog.api.spec.TipSpec
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.dialog.dialogx.presenter.DialogXActionSheetPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXAlertPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXCustomPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXInputPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXNotificationPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXTipPresenter
import com.pelvivio.dialog.dialogx.presenter.DialogXWaitPresenter

/** 基于 DialogX 的 Dialogs 技术适配实现。 */

internal class DialogXDialogs(
    private val alertPresenter: DialogXAlertPresenter,
    private val inputPresenter: DialogXInputPresenter,
    private val actionSheetPresenter: DialogXActionSheetPresenter,
    private val customPresenter: DialogXCustomPresenter,
    private val tipPresenter: DialogXTipPresenter,
    private val notificationPresenter: DialogXNotificationPresenter,
    private val waitPresenter: DialogXWaitPresenter,
) : Dialogs {
    /**
     * Alert, input, action sheet and custom dialogs each take a listener for user results. Tip,
     * notification and wait take only a spec.
     */
    override fun showAlert(spec: AlertSpec, listener: AlertDialogListener): DialogHandle {
        return alertPresenter.show(spec, listener)
    }

    override fun showInput(spec: InputSpec, listener: InputDialogListener): DialogHandle {
        return inputPresenter.show(spec, listener)
    }

    /**
     * The listener is handed straight to the presenter, which alone decides when it fires.
     */
    override fun showActionSheet(
        spec: ActionSheetSpec,
        listener: ActionSheetDialogListener,
    ): DialogHandle {
        return actionSheetPresenter.show(spec, listener)
    }

    override fun showCustom(
        spec: CustomDialogSpec,
        listener: CustomDialogListener,
    ): DialogHandle {
        return customPresenter.show(spec, listener)
    }

    /**
     * Tips and notifications get a plain DialogHandle. Their presenters decide how long they stay,
     * for example through toDialogXAutoDismissMs.
     */
    override fun showTip(spec: TipSpec): DialogHandle {
        return tipPresenter.show(spec)
    }

    override fun showNotification(spec: NotificationSpec): DialogHandle {
        return notificationPresenter.show(spec)
    }

    /**
     * This is the only method that returns a WaitHandle. Its updateMessage lets the caller change
     * the text while the dialog is shown.
     */
    override fun showWait(spec: WaitSpec): WaitHandle {
        return waitPresenter.show(spec)
    }
}
