/*
 * Decorates an `AppDialogHandle` so show and dismiss first log "<kind>.show.request" or
 * "<kind>.dismiss.request" under the DialogService tag, then forward; `isShowing` reads straight
 * through.
 */
package com.pelvivio.look_cam.ui.dialog

import com.pelvivio.look_cam.common.log.Logger

/**
 * 包装对话框 handle，在 show / dismiss 调用点自动记录日志。
 */
internal class LoggingDialogHandle(
    private val kind: String,
    private val delegate: AppDialogHandle,
    private val logger: Logger
) : AppDialogHandle {
    override val isShowing: Boolean get() = delegate.isShowing
    override fun show() {
        logger.i("DialogService", "$kind.show.request")
        delegate.show()
    }

    override fun dismiss() {
        logger.i("DialogService", "$kind.dismiss.request")
        delegate.dismiss()
    }
}
