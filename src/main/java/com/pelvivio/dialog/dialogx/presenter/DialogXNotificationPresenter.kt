/*
 * Shows a DialogX PopNotification with a message, an optional title and an optional action label,
 * and returns a handle over it. It dismisses itself after the time toDialogXAutoDismissMs derives
 * from the spec duration. No listener is taken, so dismissal and clicks are not reported back.
 */
package com.pelvivio.dialog.dialogx.presenter

import com.kongzue.dialogx.dialogs.PopNotification
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.spec.NotificationSpec
import com.pelvivio.dialog.dialogx.dialogHandle
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toDialogXAutoDismissMs
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme

// «气泡通知 → DialogX» 的 presenter，handle 只做显隐操作。
internal class DialogXNotificationPresenter {

    fun show(spec: NotificationSpec): DialogHandle {
        val notification = PopNotification.build()
            .setMessage(spec.message.resolve())
            .autoDismiss(toDialogXAutoDismissMs(spec.duration))

        spec.title?.let { notification.setTitle(it.resolve()) }

        // action 按钮：只设文案，点击回调返 false。
        spec.action?.let { action ->
            notification.setButton(action.label.resolve()) { _, _ -> false }
        }

        spec.presentation.style?.let { notification.setStyle(toDialogXStyle(it)) }
        spec.presentation.theme?.let { notification.setTheme(toDialogXTheme(it)) }

        notification.show()

        return dialogHandle(
            getIsShow = { notification.isShow },
            show = { notification.show() },
            dismiss = { notification.dismiss() },
        )
    }
}
