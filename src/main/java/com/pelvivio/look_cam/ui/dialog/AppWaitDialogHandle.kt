/*
 * A dialog handle whose text can change while it stays open.
 */
package com.pelvivio.look_cam.ui.dialog

interface AppWaitDialogHandle : AppDialogHandle {
    fun updateMessage(message: String)
}
