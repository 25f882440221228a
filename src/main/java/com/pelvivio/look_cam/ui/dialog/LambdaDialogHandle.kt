package com.pelvivio.look_cam.ui.dialog

/**
 * Adapts three lambdas to AppDialogHandle; isShowing asks the provider on every call instead of
 * caching.
 */
class LambdaDialogHandle(
    private val onShow: () -> Unit,
    private val onDismiss: () -> Unit,
    private val isShowingProvider: () -> Boolean
) : AppDialogHandle {
    override fun isShowing(): Boolean = isShowingProvider()

    override fun show() {
        onShow()
    }

    override fun dismiss() {
        onDismiss()
    }
}
