/*
 * Builds and shows a DialogX message dialog from an AlertSpec, connecting the confirm button, the
 * optional cancel and neutral buttons and the first dismissal to the listener. Style, theme,
 * cancel policy and any custom view are applied before show(), and the returned handle re-shows or
 * dismisses that same instance.
 */
package com.pelvivio.dialog.dialogx.presenter

import android.view.View
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.listener.AlertDialogListener
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.dialog.dialogx.dialogHandle
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toCancelability
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme
import java.util.concurrent.atomic.AtomicBoolean

internal class DialogXAlertPresenter {
    fun show(spec: AlertSpec, listener: AlertDialogListener): DialogHandle {
        // The lifecycle callback holds this flag for the dialog's whole life, so onDismiss reaches
        // the listener only once, even after the handle re-shows the dialog and it is dismissed
        // again.
        val dismissOnce = AtomicBoolean(false)
        val dialog = MessageDialog.build()
            .setTitle(spec.title?.resolve())
            .setMessage(spec.message?.resolve())
            .setOkButton(spec.confirm.label.resolve()) { _, _ ->
                listener.onConfirm()
            }
            .setDialogLifecycleCallback(
                object : DialogLifecycleCallback<MessageDialog>() {
                    override fun onDismiss(dialog: MessageDialog) {
                        super.onDismiss(dialog)
                        if (dismissOnce.compareAndSet(false, true)) {
                            listener.onDismiss()
                        }
                    }
                },
            )

        // Cancel and neutral buttons are added only when the spec has them, while the confirm
        // button is always set.
        spec.cancel?.let { action ->
            dialog.setCancelButton(action.label.resolve()) { _, _ ->
                listener.onCancel()
            }
        }

        spec.neutral?.let { action ->
            dialog.setOtherButton(action.label.resolve()) { _, _ ->
                listener.onNeutral()
            }
        }

        // Style and theme are set only when given, so absent values leave the dialog's defaults in
        // place.
        spec.presentation.style?.let { style ->
            dialog.setStyle(toDialogXStyle(style))
        }
        spec.presentation.theme?.let { theme ->
            dialog.setTheme(toDialogXTheme(theme))
        }

        // Back and mask handlers are installed only when the cancel policy asks for interception;
        // otherwise DialogX's defaults stay in place.
        val cancelability = spec.cancelPolicy.toCancelability()
        dialog.setCancelable(cancelability.cancelable)
        if (cancelability.interceptBack) {
            dialog.setOnBackPressedListener { false }
        }
        if (cancelability.interceptMask) {
            dialog.setOnBackgroundMaskClickListener { _, _ -> true }
        }

        val customContent = spec.customContent
        when (customContent) {
            null -> Unit
            is CustomContentSpec.ViewContent -> {
                // The factory runs once per presenter show call; re-showing through the handle
                // reuses this view, and the empty onBind does no per-bind setup.
                val contentView = customContent.factory.create()
                dialog.setCustomView(
                    object : OnBindView<MessageDialog>(contentView) {
                        override fun onBind(dialog: MessageDialog, v: View) {
                        }
                    },
                )
            }
        }

        // The handle's show shows this same dialog instance again.
        dialog.show()
        return dialogHandle(
            getIsShow = { dialog.isShow },
            show = { dialog.show() },
            dismiss = { dialog.dismiss() },
        )
    }

}
