package com.pelvivio.look_cam.common.ext

import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * 隐藏软键盘。
 */
fun Context.hideKeyboard() {
    (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(null, 0)
}
