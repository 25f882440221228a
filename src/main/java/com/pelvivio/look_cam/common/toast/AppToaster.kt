/*
 * Defines one method for displaying a message; DialogXPopTipToaster is one implementation.
 */
package com.pelvivio.look_cam.common.toast

/**
 * 跨层统一的消息提示入口。
 */
interface AppToaster {
    fun show(message: CharSequence)
}
