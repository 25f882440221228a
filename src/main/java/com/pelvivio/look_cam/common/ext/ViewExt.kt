package com.pelvivio.look_cam.common.ext

import android.view.View

/**
 * 将 View 设为 [View.GONE]。
 */
fun View.gone() {
    visibility = View.GONE
}

/**
 * 将 View 设为 [View.VISIBLE]。
 */
fun View.visible() {
    visibility = View.VISIBLE
}

/**
 * 将 View 设为 [View.INVISIBLE]。
 */
fun View.invisible() {
    // INVISIBLE keeps the view's layout space, while GONE gives it up.
    visibility = View.INVISIBLE
}
