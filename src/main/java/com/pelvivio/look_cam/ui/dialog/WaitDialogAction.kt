package com.pelvivio.look_cam.ui.dialog

/**
 * 等待框上的按钮。
 *
 * @param label 按钮文案
 * @param onClick 点击回调
 */
data class WaitDialogAction(
    val label: String,
    val onClick: () -> Unit,
)
