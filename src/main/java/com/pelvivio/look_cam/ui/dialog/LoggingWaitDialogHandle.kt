/*
 * Wait-dialog counterpart of the logging handle: show, dismiss and message updates each log a
 * DialogService entry prefixed by `kind` before forwarding, so the entry is written even if the
 * delegate then throws.
 */
package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.look_cam.common.log.Logger

internal class LoggingWaitDialogHandle(
    private val kind: String,
    private val delegate: AppWaitDialogHandle,
    private val logger: Logger
) : AppWaitDialogHandle {
    override val isShowing: Boolean get() = delegate.isShowing
    override fun show() {
        logger.i("DialogService", "$kind.show.request")
        delegate.show()
    }

    override fun dismiss() {
        logger.i("DialogService", "$kind.dismiss.request")
        delegate.dismiss()
    }

    override fun updateMessage(message: String) {
        // 只记录长度，不记录正文
        logger.i("DialogService", "$kind.message.update length=${message.length}")
        delegate.updateMessage(message)
    }
}
