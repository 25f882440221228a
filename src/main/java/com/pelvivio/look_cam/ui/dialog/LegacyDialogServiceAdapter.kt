/*
 * Turns each app dialog request into a `Dialogs` spec plus a listener, shows it, and wraps the
 * engine's handle in the app's handle interfaces. Every listener method first logs an event name
 * through the optional logger and then runs the request's callbacks. Confirm, cancel and select
 * methods return false to the engine unless an intercept callback supplies the value instead. The
 * request's `cancelable` flag becomes a `CancelPolicy` through one shared extension, while wait
 * dialogs always block cancelling.
 */
package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.dialog.api.ActionRole
import com.pelvivio.dialog.api.CancelPolicy
import com.pelvivio.dialog.api.DialogHandle
import com.pelvivio.dialog.api.Dialogs
import com.pelvivio.dialog.api.WaitHandle
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.listener.ActionSheetDialogListener
import com.pelvivio.dialog.api.listener.AlertDialogListener
import com.pelvivio.dialog.api.listener.CustomDialogListener
import com.pelvivio.dialog.api.listener.InputDialogListener
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.ActionSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.CustomContentSpec
import com.pelvivio.dialog.api.spec.CustomDialogSpec
import com.pelvivio.dialog.api.spec.InputFieldSpec
import com.pelvivio.dialog.api.spec.InputSpec
import com.pelvivio.dialog.api.spec.MenuItemSpec
import com.pelvivio.dialog.api.spec.SelectionMode
import com.pelvivio.dialog.api.spec.WaitActionSpec
import com.pelvivio.dialog.api.spec.WaitSpec
import com.pelvivio.look_cam.common.log.Logger

/**
 * 将旧版对话框请求适配到 `Dialogs` 引擎。
 */
class LegacyDialogServiceAdapter(
    private val dialogs: Dialogs,
    private val logger: Logger? = null
) : AppDialogAdapter {

    /**
     * A null `negativeText` gives an alert with no cancel button. The custom view factory runs
     * only when the engine evaluates the content lambda, not while the spec is built.
     */
    override fun showMessage(request: MessageDialogRequest): AppDialogHandle =
        dialogs.showAlert(
            spec = AlertSpec(
                title = request.title?.asUiText(),
                message = request.message.asUiText(),
                confirm = ActionSpec(
                    id = "ok",
                    label = request.positiveText.asUiText(),
                    role = ActionRole.Preferred
                ),
                cancel = request.negativeText?.let { ActionSpec(id = "cancel", label = it.asUiText()) },
                customContent = request.customViewFactory?.let { f -> CustomContentSpec.ViewContent { f.create() } },
                cancelPolicy = request.cancelable.toCancelPolicy()
            ),
            listener = object : AlertDialogListener {
                override fun onConfirm(): Boolean {
                    log("dialog.message.confirm")
                    // `return it()` returns from `onConfirm` itself, so when an intercept is set
                    // its Boolean goes to the engine and `onPositive` is skipped; without one,
                    // `onPositive` runs and false is returned.
                    request.onPositiveIntercept?.let { return it() }
                    request.onPositive?.invoke()
                    return false
                }
                override fun onCancel(): Boolean {
                    log("dialog.message.cancel")
                    // Same pattern as confirm: an intercept's result replaces the call to
                    // `onNegative`.
                    request.onNegativeIntercept?.let { return it() }
                    request.onNegative?.invoke()
                    return false
                }
            }
        ).asAppDialogHandle()

    /**
     * Unlike `showMessage`, the cancel button is always present and `onPositive` is non-null, so
     * confirm always runs a callback.
     */
    override fun showConfirm(request: ConfirmDialogRequest): AppDialogHandle =
        dialogs.showAlert(
            spec = AlertSpec(
                title = request.title?.asUiText(),
                message = request.message.asUiText(),
                confirm = ActionSpec(
                    id = "ok",
                    label = request.positiveText.asUiText(),
                    role = ActionRole.Preferred
                ),
                cancel = ActionSpec(id = "cancel", label = request.negativeText.asUiText()),
                cancelPolicy = request.cancelable.toCancelPolicy()
            ),
            listener = object : AlertDialogListener {
                override fun onConfirm(): Boolean {
                    log("dialog.confirm.confirm")
                    request.onPositive.invoke()
                    return false
                }
                override fun onCancel(): Boolean {
                    log("dialog.confirm.cancel")
                    request.onNegative?.invoke()
                    return false
                }
            }
        ).asAppDialogHandle()

    /**
     * Item ids are built from list positions ("action_0", "action_1", …), so the index handed back
     * on selection points at the same entry in `request.items`.
     */
    override fun showActionMenu(request: ActionMenuDialogRequest): AppDialogHandle =
        dialogs.showActionSheet(
            spec = ActionSheetSpec(
                title = request.title?.asUiText(),
                items = request.items.mapIndexed { index, item ->
                    MenuItemSpec(id = "action_$index", label = item.label.asUiText())
                },
                selectionMode = SelectionMode.SingleImmediate,
                cancelLabel = request.cancelText?.asUiText(),
                maskColor = request.maskColor
            ),
            listener = object : ActionSheetDialogListener {
                override fun onItemSelected(itemId: String, index: Int): Boolean {
                    log("dialog.actionMenu.select", "index=$index itemId=$itemId")
                    // The engine's index is used directly against the request's list, relying on
                    // the order `mapIndexed` gave the spec.
                    request.items[index].onClick()
                    return false
                }
            }
        ).asAppDialogHandle()

    /**
     * `selectedIndex` is passed through to mark the current choice; ids follow the "choice_<i>"
     * pattern, and the caller receives only the index, not the id.
     */
    override fun showSingleChoice(request: SingleChoiceDialogRequest): AppDialogHandle =
        dialogs.showActionSheet(
            spec = ActionSheetSpec(
                title = request.title?.asUiText(),
                items = request.items.mapIndexed { index, text ->
                    MenuItemSpec(id = "choice_$index", label = text.asUiText())
                },
                selectionMode = SelectionMode.SingleImmediate,
                selectedIndex = request.selectedIndex
            ),
            listener = object : ActionSheetDialogListener {
                override fun onItemSelected(itemId: String, index: Int): Boolean {
                    log("dialog.singleChoice.select", "index=$index itemId=$itemId")
                    request.onSelected(index)
                    return false
                }
            }
        ).asAppDialogHandle()

    override fun showCustomContent(request: CustomContentDialogRequest): AppDialogHandle =
        dialogs.showCustom(
            spec = CustomDialogSpec(
                content = CustomContentSpec.ViewContent {
                    // The view is created and wrapped each time the engine asks for content,
                    // applying the request's width policy to the fresh view.
                    wrapCustomContentDialogView(request.viewFactory.create(), request.widthPolicy)
                },
                maskColor = request.maskColor,
                cancelPolicy = request.cancelable.toCancelPolicy()
            ),
            listener = object : CustomDialogListener {
                override fun onBackgroundMaskClick(): Boolean {
                    log("dialog.customContent.maskClick")
                    // With no mask-click callback the result is false; otherwise the callback's
                    // own Boolean is returned.
                    return request.onBackgroundMaskClick?.invoke() ?: false
                }
                override fun onDismiss() {
                    log("dialog.customContent.dismiss")
                    request.onDismiss?.invoke()
                }
            }
        ).asAppDialogHandle()

    override fun showInput(request: InputDialogRequest): AppDialogHandle =
        dialogs.showInput(
            spec = InputSpec(
                title = request.title?.asUiText(),
                message = request.message.asUiText(),
                field = InputFieldSpec(
                    hint = request.inputHint?.asUiText(),
                    initialValue = request.inputText.orEmpty(),
                    inputType = request.inputType,
                    autoShowKeyboard = request.autoShowInputKeyboard
                ),
                confirm = ActionSpec(
                    id = "ok",
                    label = request.positiveText.asUiText(),
                    role = ActionRole.Preferred
                ),
                cancel = request.negativeText?.let { ActionSpec(id = "cancel", label = it.asUiText()) },
                cancelPolicy = request.cancelable.toCancelPolicy(),
                maskColor = request.maskColor
            ),
            listener = object : InputDialogListener {
                // Only the length of the typed value is logged, so input text never reaches the
                // log.
                override fun onConfirm(value: String): Boolean {
                    log("dialog.input.confirm", "inputLength=${value.length}")
                    // An intercept receives the typed value and its result goes to the engine in
                    // place of calling `onPositive`.
                    request.onPositiveIntercept?.let { return it(value) }
                    request.onPositive?.invoke(value)
                    return false
                }
                override fun onCancel(): Boolean {
                    log("dialog.input.cancel")
                    request.onNegative?.invoke()
                    return false
                }
                override fun onDismiss() {
                    log("dialog.input.dismiss")
                    request.onDismiss?.invoke()
                }
            }
        ).asAppDialogHandle()

    /**
     * Wait dialogs use `BlockAll` whatever the request says, and the optional action's click
     * handler is handed to the engine unchanged.
     */
    override fun showWait(request: WaitDialogRequest): AppWaitDialogHandle =
        dialogs.showWait(
            spec = WaitSpec(
                message = request.message.asUiText(),
                action = request.action?.let { WaitActionSpec(label = it.label.asUiText(), onClick = it.onClick) },
                cancelPolicy = CancelPolicy.BlockAll
            )
        ).asAppWaitDialogHandle()

    /**
     * With a null logger nothing is written. Blank details drop the trailing space:
     * log("dialog.input.confirm", "inputLength=3") writes "dialog.input.confirm inputLength=3",
     * while log("dialog.input.cancel") writes just the event.
     */
    private fun log(event: String, details: String = "") {
        logger?.i(ADAPTER_TAG, if (details.isBlank()) event else "$event $details")
    }

    /**
     * `ADAPTER_TAG` is the single log tag used for every event this adapter writes.
     */
    private companion object {
        const val ADAPTER_TAG = "LegacyDialogAdapter"
    }
}

/**
 * `isShowing` is a getter that reads the engine handle on each access rather than copying the
 * value once, so it tracks later show and dismiss calls.
 */
private fun DialogHandle.asAppDialogHandle(): AppDialogHandle = object : AppDialogHandle {
    override val isShowing: Boolean get() = this@asAppDialogHandle.isShowing
    override fun show() = this@asAppDialogHandle.show()
    override fun dismiss() = this@asAppDialogHandle.dismiss()
}

private fun WaitHandle.asAppWaitDialogHandle(): AppWaitDialogHandle = object : AppWaitDialogHandle {
    override val isShowing: Boolean get() = this@asAppWaitDialogHandle.isShowing
    override fun show() = this@asAppWaitDialogHandle.show()
    override fun dismiss() = this@asAppWaitDialogHandle.dismiss()
    // The plain string is converted to UI text before it reaches the engine's wait handle.
    override fun updateMessage(message: String) = this@asAppWaitDialogHandle.updateMessage(message.asUiText())
}

/**
 * true maps to `AllowAll` and false to `BlockAll`; no other policy is produced here.
 */
private fun Boolean.toCancelPolicy(): CancelPolicy =
    if (this) CancelPolicy.AllowAll else CancelPolicy.BlockAll
