/*
 * Shows a custom dialog whose body is a view built by the spec's factory, and wraps the DialogX
 * CustomDialog in a DialogHandle. Content that is not ViewContent raises an error before the
 * factory runs, so nothing is built for it. Style, theme, mask color and the cancel policy are all
 * set before the first show(). The handle's show and dismiss act on that same dialog, so the
 * factory runs only once per show(spec) call.
 */
package com.pelvivio.dialog.dialogx.presenter

import android.view.View
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.listener.CustomDialogListener
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.dialog.api.spec.CustomDialogSpec
import com.pelvivio.dialog.dialogx.dialogHandle
import com.pelvivio.dialog.dialogx.toCancelability
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme
import java.util.concurrent.atomic.AtomicBoolean

// «自定义框 → DialogX» 的 presenter。只承载 ViewContent（factory 返回 View），其它内容形态直接报错。
internal class DialogXCustomPresenter {

    fun show(spec: CustomDialogSpec, listener: CustomDialogListener): DialogHandle {
        // This flag keeps listener.onDismiss to one call per show(spec). For example, the dialog
        // is dismissed, then the handle shows it again, and it is dismissed a second time:
        // compareAndSet(false, true) fails, and the listener is not called again.
        val didDismiss = AtomicBoolean(false)

        val viewContent = spec.content as? CustomContentSpec.ViewContent
            ?: error("DialogX only supports view-based custom content")

        val view = viewContent.factory.create()

        // view 已由 factory 建好，onBind 不需要再做任何绑定。
        val dialog = CustomDialog.build(object : OnBindView<CustomDialog>(view) {
            override fun onBind(dialog: CustomDialog, v: View) = Unit
        }).setDialogLifecycleCallback(object : DialogLifecycleCallback<CustomDialog>() {
            override fun onDismiss(dialog: CustomDialog) {
                super.onDismiss(dialog)
                // onDismiss 只通知一次
                if (didDismiss.compareAndSet(false, true)) listener.onDismiss()
            }
        })

        spec.presentation.style?.let { dialog.setStyle(toDialogXStyle(it)) }
        spec.presentation.theme?.let { dialog.setTheme(toDialogXTheme(it)) }

        spec.maskColor?.let(dialog::setMaskColor)

        // cancelPolicy → (cancelable, 返回键/背景点击拦截)。
        val cancel = spec.cancelPolicy.toCancelability()
        dialog.setCancelable(cancel.cancelable)
        if (cancel.interceptBack) {
            dialog.setOnBackPressedListener { false }
        }
        // When the mask is not intercepted, the DialogX listener returns whatever
        // listener.onBackgroundMaskClick() returns, so the caller decides the result of a mask
        // click.
        dialog.setOnBackgroundMaskClickListener { _, _ ->
            if (cancel.interceptMask) {
                true
            } else {
                listener.onBackgroundMaskClick()
            }
        }

        dialog.show()

        return dialogHandle(
            getIsShow = { dialog.isShow },
            show = { dialog.show() },
            dismiss = { dialog.dismiss() },
        )
    }
}
