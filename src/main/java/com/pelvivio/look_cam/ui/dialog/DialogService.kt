/*
 * Passes each dialog request to a shared adapter, first writing a one-line show event to the
 * logger. When a logger is present, it also wraps the returned handle in LoggingDialogHandle or
 * LoggingWaitDialogHandle with a kind string such as dialog.confirm. Every show method takes the
 * same path: log, call the matching adapter method, then wrapHandle or wrapWaitHandle. The logged
 * details hold only flags, counts, indexes and lengths, never titles, messages or input text. With
 * a null logger, nothing is logged and the adapter's handles come back unwrapped.
 */
package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.look_cam.common.log.Logger

private const val TAG = "DialogService"

/**
 * 统一弹窗服务。
 */
class DialogService(
    private val adapter: AppDialogAdapter,
    private val logger: Logger? = null,
) {
    fun showMessage(request: MessageDialogRequest): AppDialogHandle {
        log(
            "dialog.message.show",
            "hasTitle=${!request.title.isNullOrBlank()} hasNegative=${request.negativeText != null} cancelable=${request.cancelable} hasCustomView=${request.customViewFactory != null}",
        )
        return wrapHandle("dialog.message", adapter.showMessage(request))
    }

    fun showConfirm(request: ConfirmDialogRequest): AppDialogHandle {
        log(
            "dialog.confirm.show",
            "hasTitle=${!request.title.isNullOrBlank()} cancelable=${request.cancelable}",
        )
        return wrapHandle("dialog.confirm", adapter.showConfirm(request))
    }

    fun showActionMenu(request: ActionMenuDialogRequest): AppDialogHandle {
        log(
            "dialog.actionMenu.show",
            "hasTitle=${!request.title.isNullOrBlank()} itemCount=${request.items.size} hasCancel=${request.cancelText != null}",
        )
        return wrapHandle("dialog.actionMenu", adapter.showActionMenu(request))
    }

    fun showSingleChoice(request: SingleChoiceDialogRequest): AppDialogHandle {
        // Unlike the other show methods, this one calls the adapter before logging, so an
        // exception from the adapter means no singleChoice show event is written.
        val handle = adapter.showSingleChoice(request)
        log(
            "dialog.singleChoice.show",
            "hasTitle=${!request.title.isNullOrBlank()} itemCount=${request.items.size} selectedIndex=${request.selectedIndex}",
        )
        return wrapHandle("dialog.singleChoice", handle)
    }

    fun showCustomContent(request: CustomContentDialogRequest): AppDialogHandle {
        log(
            "dialog.customContent.show",
            "cancelable=${request.cancelable} widthPolicy=${request.widthPolicy} hasMaskColor=${request.maskColor != null} hasDismissHook=${request.onDismiss != null}",
        )
        return wrapHandle("dialog.customContent", adapter.showCustomContent(request))
    }

    fun showInput(request: InputDialogRequest): AppDialogHandle {
        log(
            "dialog.input.show",
            "hasTitle=${!request.title.isNullOrBlank()} hasNegative=${request.negativeText != null} cancelable=${request.cancelable} hasPrefill=${!request.inputText.isNullOrEmpty()} autoKeyboard=${request.autoShowInputKeyboard}",
        )
        return wrapHandle("dialog.input", adapter.showInput(request))
    }

    fun showWait(request: WaitDialogRequest): AppWaitDialogHandle {
        // Only the message length is logged; for example, the message "Loading" logs
        // messageLength=7.
        log("dialog.wait.show", "messageLength=${request.message.length}")
        return wrapWaitHandle("dialog.wait", adapter.showWait(request))
    }

    private fun wrapHandle(kind: String, handle: AppDialogHandle): AppDialogHandle {
        // Without a logger, the caller gets the adapter's own handle object.
        val currentLogger = logger ?: return handle
        return LoggingDialogHandle(kind, handle, currentLogger)
    }

    private fun wrapWaitHandle(kind: String, handle: AppWaitDialogHandle): AppWaitDialogHandle {
        val currentLogger = logger ?: return handle
        return LoggingWaitDialogHandle(kind, handle, currentLogger)
    }

    private fun log(event: String, details: String = "") {
        val currentLogger = logger ?: return
        // Blank details leave just the event name; otherwise event and details are joined by one
        // space, as in "dialog.wait.show messageLength=7".
        val message = if (details.isBlank()) event else "$event $details"
        currentLogger.i(TAG, message)
    }
}
