/*
 * Keyboard helpers: one tests whether a touch falls outside the focused EditText, the other hides
 * the soft keyboard for the focused view.
 */
package com.pelvivio.look_cam.common.ui.input

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * [android.graphics.Rect.contains] 要求 int；[android.view.MotionEvent] 的 raw 坐标为 float。
 */
fun shouldHideKeyboardOnTouchDown(
    currentFocus: View?,
    ev: MotionEvent,
): Boolean {
    // Focus on anything other than an EditText returns false.
    val edit = currentFocus as? EditText ?: return false
    val rect = Rect()
    edit.getGlobalVisibleRect(rect)
    // Raw coordinates are screen-relative like the global visible rect; toInt truncates the
    // fraction.
    val x = ev.rawX.toInt()
    val y = ev.rawY.toInt()
    return !rect.contains(x, y)
}

fun Activity.hideSoftKeyboard() {
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager ?: return
    // Returns without hiding when no view currently has focus.
    imm.hideSoftInputFromWindow(currentFocus?.windowToken ?: return, 0)
}
