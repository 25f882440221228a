/*
 * Lets callers check, reshow or close a dialog after it was created.
 */
package com.pelvivio.look_cam.ui.dialog

interface AppDialogHandle {
    val isShowing: Boolean

    fun show()

    fun dismiss()
}
