package com.pelvivio.look_cam.ui.dialog

/**
 * 等待框请求。
 *
 * @param message 等待文案
 * @param action 等待框上的可选按钮
 */
data class WaitDialogRequest(
    val message: String,
    val action: WaitDialogAction? = null,
)
