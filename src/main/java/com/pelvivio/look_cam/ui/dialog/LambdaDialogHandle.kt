/*
 * Implements AppDialogHandle by passing show, dismiss and isShowing on to the three lambdas given
 * at construction.
 */
package com.pelvivio.look_cam.ui.dialog

class LambdaDialogHandle(
    private val showAction: () -> Unit,
    private val dismissAction: () -> Unit,
    private val isShowGetter: () -> Boolean
) : AppDialogHandle {
    /**
     * Calls the getter on every read, so the value is never cached.
     */
    override val isShowing: Boolean get() = isShowGetter()

    override fun show() {
        showAction()
    }

    override fun dismiss() {
        dismissAction()
    }
}
