/*
 * Hides the soft keyboard; an Activity supplies its focused view's window token, falling back to
 * its decor view.
 */
package com.pelvivio.look_cam.common.ext

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * 隐藏软键盘。
 */
fun Context.hideKeyboard() {
    val token = (this as? Activity)?.let { (it.currentFocus ?: it.window.decorView).windowToken }
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(token, 0)
}
