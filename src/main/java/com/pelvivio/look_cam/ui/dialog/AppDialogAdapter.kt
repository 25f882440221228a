/*
 * Declares one show call per dialog kind, each taking its request data class and returning a
 * handle for later control; only the wait variant returns a handle whose message can change.
 */
package com.pelvivio.look_cam.ui.dialog

interface AppDialogAdapter {
    fun showMessage(request: MessageDialogRequest): AppDialogHandle

    fun showConfirm(request: ConfirmDialogRequest): AppDialogHandle

    fun showWait(request: WaitDialogRequest): AppWaitDialogHandle

    fun showSingleChoice(request: SingleChoiceDialogRequest): AppDialogHandle

    fun showInput(request: InputDialogRequest): AppDialogHandle

    fun showActionMenu(request: ActionMenuDialogRequest): AppDialogHandle

    fun showCustomContent(request: CustomContentDialogRequest): AppDialogHandle
}
