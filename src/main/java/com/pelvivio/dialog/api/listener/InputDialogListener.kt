/*
 * Input dialog callbacks with defaults; Boolean ones return false, and onDismiss does nothing.
 */
package com.pelvivio.dialog.api.listener

interface InputDialogListener {
    /**
     * 输入确认回调；[value] 为输入框内容。
     */
    fun onConfirm(value: String): Boolean = false
    fun onCancel(): Boolean = false
    fun onDismiss() {}
    data object None : InputDialogListener
}
