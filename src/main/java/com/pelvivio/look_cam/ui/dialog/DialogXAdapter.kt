/*
 * Turns each request into a DialogX dialog or bottom menu, copies buttons, callbacks and optional
 * settings from the request, and shows it at once. It then returns a LambdaDialogHandle whose
 * show, dismiss and isShow lambdas act on that same DialogX object. Button listeners return false
 * after running the request callback. Message and input positive buttons instead let an intercept
 * callback supply the listener's result. Null optional fields leave the DialogX settings unset,
 * and showWait always throws.
 */
package com.pelvivio.look_cam.ui.dialog

import android.view.View
import com.kongzue.dialogx.dialogs.BottomMenu
import com.kongzue.dialogx.dialogs.CustomDialog
import com.kongzue.dialogx.dialogs.InputDialog
import com.kongzue.dialogx.dialogs.MessageDialog
import com.kongzue.dialogx.interfaces.DialogLifecycleCallback
import com.kongzue.dialogx.interfaces.OnBindView
import com.kongzue.dialogx.util.InputInfo
import java.util.concurrent.atomic.AtomicBoolean

/**
 * DialogX 默认实现。
 */
class DialogXAdapter : AppDialogAdapter {
    override fun showMessage(request: MessageDialogRequest): AppDialogHandle {
        val dialog = MessageDialog.build()
            .setTitle(request.title)
            .setMessage(request.message)
            .setOkButton(request.positiveText) { _, _ ->
                request.onPositiveIntercept?.invoke() ?: run {
                    request.onPositive?.invoke()
                    false
                }
            }
            .setCancelable(request.cancelable)
        // The cancel button is added only when negativeText is non-null and follows the same
        // intercept rule with onNegativeIntercept and onNegative.
        request.negativeText?.let { negative ->
            dialog.setCancelButton(negative) { _, _ ->
                request.onNegativeIntercept?.invoke() ?: run {
                    request.onNegative?.invoke()
                    false
                }
            }
        }
        // The factory's create runs once here, while the dialog is built, and that single view
        // goes to DialogX through the OnBindView constructor.
        request.customViewFactory?.let { factory ->
            dialog.setCustomView(
                object : OnBindView<MessageDialog>(factory.create()) {
                    override fun onBind(dialog: MessageDialog, v: View) {
                        // 视图已在构造时传入，无需额外绑定。
                    }
                },
            )
        }
        // The dialog is already shown before the handle is built, so a later showAction calls show
        // on the same dialog again.
        dialog.show()
        return LambdaDialogHandle(
            showAction = { dialog.show() },
            dismissAction = { dialog.dismiss() },
            isShowGetter = { dialog.isShow },
        )
    }

    /**
     * Unlike showMessage, onPositive is called directly with no intercept, the cancel button is
     * always set, and both listeners return false.
     */
    override fun showConfirm(request: ConfirmDialogRequest): AppDialogHandle {
        val dialog = MessageDialog.build()
            .setTitle(request.title)
            .setMessage(request.message)
            .setOkButton(request.positiveText) { _, _ ->
                request.onPositive.invoke()
                false
            }
            .setCancelButton(request.negativeText) { _, _ ->
                request.onNegative?.invoke()
                false
            }
            .setCancelable(request.cancelable)
        dialog.show()
        return LambdaDialogHandle(
            showAction = { dialog.show() },
            dismissAction = { dialog.dismiss() },
            isShowGetter = { dialog.isShow },
        )
    }

    override fun showActionMenu(request: ActionMenuDialogRequest): AppDialogHandle {
        // BottomMenu.show displays the menu immediately, so the mask color below is set on a menu
        // that is already showing; the click position indexes request.items in the same order as
        // the labels array.
        val menu = BottomMenu.show(
            request.title,
            request.items.map { it.label }.toTypedArray(),
        ) { _, _, position ->
            request.items[position].onClick.invoke()
            false
        }
        request.maskColor?.let { color ->
            menu.setMaskColor(color)
        }
        return LambdaDialogHandle(
            showAction = { menu.show() },
            dismissAction = { menu.dismiss() },
            isShowGetter = { menu.isShow },
        )
    }

    override fun showSingleChoice(request: SingleChoiceDialogRequest): AppDialogHandle {
        val menu = BottomMenu.show(
            request.title,
            request.items.toTypedArray(),
        ) { _, _, position ->
            request.onSelected.invoke(position)
            false
        }
        // The preselection applies only to a valid index: with three items, selectedIndex 1 calls
        // setSelection(1), while -1 or 3 skips setSelection.
        request.selectedIndex
            .takeIf { it in request.items.indices }
            ?.let { selectedIndex ->
                menu.setSelection(selectedIndex)
            }
        return LambdaDialogHandle(
            showAction = { menu.show() },
            dismissAction = { menu.dismiss() },
            isShowGetter = { menu.isShow },
        )
    }

    override fun showCustomContent(request: CustomContentDialogRequest): AppDialogHandle {
        // The factory view first goes through wrapCustomContentDialogView with the request's
        // widthPolicy, and DialogX hosts the view that call returns.
        val view = wrapCustomContentDialogView(request.viewFactory.create(), request.widthPolicy)
        val dialog = CustomDialog.build(
            object : OnBindView<CustomDialog>(view) {
                override fun onBind(dialog: CustomDialog, v: View) {
                    // 视图已在构造时传入，无需额外绑定。
                }
            },
        ).setCancelable(request.cancelable)
        request.maskColor?.let { maskColor ->
            dialog.setMaskColor(maskColor)
        }
        request.onBackgroundMaskClick?.let { onBackgroundMaskClick ->
            dialog.setOnBackgroundMaskClickListener { _, _ -> onBackgroundMaskClick.invoke() }
        }
        // The lifecycle callback is installed only when onDismiss is given, and it calls
        // super.onDismiss before the request hook.
        request.onDismiss?.let { onDismiss ->
            dialog.setDialogLifecycleCallback(
                object : DialogLifecycleCallback<CustomDialog>() {
                    override fun onDismiss(dialog: CustomDialog) {
                        super.onDismiss(dialog)
                        onDismiss.invoke()
                    }
                },
            )
        }
        dialog.show()
        return LambdaDialogHandle(
            showAction = { dialog.show() },
            dismissAction = { dialog.dismiss() },
            isShowGetter = { dialog.isShow },
        )
    }

    override fun showInput(request: InputDialogRequest): AppDialogHandle {
        // Makes the request's onDismiss run at most once for this dialog, even if the lifecycle
        // callback fires more than once, because compareAndSet turns false into true only on the
        // first call.
        val didDismiss = AtomicBoolean(false)
        val dialog = InputDialog.build()
            .setTitle(request.title)
            .setMessage(request.message)
            .setCancelable(request.cancelable)
            .setAutoShowInputKeyboard(request.autoShowInputKeyboard)
            .setOkButton(request.positiveText) { _, _, inputText ->
                request.onPositiveIntercept?.invoke(inputText)
                    ?: run {
                        request.onPositive?.invoke(inputText)
                        false
                    }
            }
            .setDialogLifecycleCallback(object : DialogLifecycleCallback<MessageDialog>() {
                override fun onDismiss(dialog: MessageDialog) {
                    super.onDismiss(dialog)
                    if (didDismiss.compareAndSet(false, true)) {
                        request.onDismiss?.invoke()
                    }
                }
            })
        // The cancel listener ignores the input text, calls only onNegative, and returns false.
        request.negativeText?.let { negative ->
            dialog.setCancelButton(negative) { _, _, _ ->
                request.onNegative?.invoke()
                false
            }
        }
        request.inputHint?.let { hint ->
            dialog.setInputHintText(hint)
        }
        request.inputText?.let { prefill ->
            dialog.setInputText(prefill)
        }
        request.inputType?.let { inputType ->
            dialog.setInputInfo(InputInfo().setInputType(inputType))
        }
        request.maskColor?.let { maskColor ->
            dialog.setMaskColor(maskColor)
        }
        dialog.show()
        return LambdaDialogHandle(
            showAction = { dialog.show() },
            dismissAction = { dialog.dismiss() },
            isShowGetter = { dialog.isShow },
        )
    }

    override fun showWait(request: WaitDialogRequest): AppWaitDialogHandle {
        // Calling showWait on this adapter always throws UnsupportedOperationException, and the
        // exception message names LegacyDialogServiceAdapter.
        throw UnsupportedOperationException("DialogXAdapter does not own wait dialogs; use LegacyDialogServiceAdapter")
    }
}
