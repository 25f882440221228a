/*
 * Single-method back-press hook that receives the Activity; None always returns false.
 */
package com.pelvivio.dialog.api

import android.app.Activity

/**
 * 返回键处理器。
 */
fun interface DialogBackDispatcher {
  fun handleBackPressed(activity: Activity): Boolean

  companion object {
    val None = DialogBackDispatcher { false }
  }
}
