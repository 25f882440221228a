/*
 * Handle returned by Dialogs show calls: show, dismiss, isShowing.
 */
package com.pelvivio.dialog.api

/** 弹窗句柄。 */
interface DialogHandle {
  fun show()
  fun dismiss()
  val isShowing: Boolean
}
