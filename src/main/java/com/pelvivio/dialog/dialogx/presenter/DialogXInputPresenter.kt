/*
 * Builds a DialogX InputDialog from an InputSpec, shows it, and returns a DialogHandle over it.
 * The typed text goes to listener.onConfirm, the optional cancel button goes to listener.onCancel,
 * and the lifecycle dismiss goes to listener.onDismiss. Hint, inputType, mask color, style and
 * theme are set only when the spec gives them, and all of them are set before the one show() call.
 */
package com.pelvivio.dialog.dialogx.presenter

import com.kongzue.dialogx.dialogs.InputDialog
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.util.InputInfo
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.listener.InputDialogListener
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.dialogx.dialogHandle
import com.pelvivio.dialog.dialogx.resolve
import com.pelvivio.dialog.dialogx.toCancelability
import com.pelvivio.dialog.dialogx.toDialogXStyle
import com.pelvivio.dialog.dialogx.toDialogXTheme
import java.util.concurrent.atomic.AtomicBoolean

// «输入对话框 → DialogX» 的 presenter。InputDialog 的 onDismiss 收敛到 listener.onDismiss，且只通知一次。
//
// 输入框只透传初值、提示、inputType 与是否自动唤起键盘。
internal class DialogXInputPresenter {

    fun show(spec: InputSpec, listener: InputDialogListener): DialogHandle {
        // The lifecycle callback shares this flag across re-shows through the handle. The first
        // dismiss sets it to true, so any later dismiss of the same dialog notifies no one.
        val didDismiss = AtomicBoolean(false)

        val dialog = InputDialog.build()
            .setTitle(spec.title?.resolve())
            .setMessage(spec.message?.resolve())
            .setInputText(spec.field.initialValue)
            .setAutoShowInputKeyboard(spec.field.autoShowKeyboard)
            // 确认回调的输入文本按非空处理。
            .setOkButton(spec.confirm.label.resolve()) { _, _, text ->
                listener.onConfirm(text!!)
            }
            .setDialogLifecycleCallback(object : DialogLifecycleCallback<MessageDialog>() {
                override fun onDismiss(dialog: MessageDialog) {
                    super.onDismiss(dialog)
                    if (didDismiss.compareAndSet(false, true)) listener.onDismiss()
                }
            })

        // cancel 是可选项，只有非 null 才设按钮。
        spec.cancel?.let { cancelSpec ->
            dialog.setCancelButton(cancelSpec.label.resolve()) { _, _, _ ->
                listener.onCancel()
            }
        }

        spec.field.hint?.let { dialog.setInputHintText(it.resolve()) }
        // A new InputInfo carries only the input type, so no other InputInfo setting is passed
        // through from the spec.
        spec.field.inputType?.let { dialog.setInputInfo(InputInfo().setInputType(it)) }
        spec.maskColor?.let(dialog::setMaskColor)
        spec.presentation.style?.let { dialog.setStyle(toDialogXStyle(it)) }
        spec.presentation.theme?.let { dialog.setTheme(toDialogXTheme(it)) }

        val cancel = spec.cancelPolicy.toCancelability()
        dialog.setCancelable(cancel.cancelable)
        if (cancel.interceptBack) {
            dialog.setOnBackPressedListener { false }
        }
        // Unlike the custom presenter, this one sets no mask listener when the mask is not
        // intercepted, so DialogX's own mask handling stays in effect.
        if (cancel.interceptMask) {
            // 返 true：吃掉背景点击，不关闭。
            dialog.setOnBackgroundMaskClickListener { _, _ -> true }
        }

        dialog.show()

        return dialogHandle(
            getIsShow = { dialog.isShow },
            show = { dialog.show() },
            dismiss = { dialog.dismiss() },
        )
    }
}
