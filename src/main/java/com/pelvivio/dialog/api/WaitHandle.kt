/*
 * Extends DialogHandle so a wait prompt's message can be replaced.
 */
package com.pelvivio.dialog.api

/**
 * 支持修改等待文案的句柄。
 */
interface WaitHandle : DialogHandle {
    fun updateMessage(message: UiText)
}
