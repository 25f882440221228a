/*
 * Extension functions that keep views clear of system bars by adding the current inset to a
 * padding, margin or height captured when the function is called. Each one installs a window
 * insets listener on the view, replacing any listener set before, and then requests an insets pass
 * so the listener runs. Because the base value is captured once outside the listener, repeated
 * inset dispatches recompute from it rather than piling up.
 */
package com.pelvivio.look_cam.base.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

fun View.applyBottomNavigationBarInsets() {
    val initialBottomPadding = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            initialBottomPadding + navigationInsets.bottom,
        )
        // Returning the insets unchanged leaves them available to child views.
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

fun View.applyBottomSystemGestureInsets() {
    val initialBottomPadding = paddingBottom
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val navigationInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val gestureInsets = insets.getInsets(WindowInsetsCompat.Type.systemGestures())
        view.setPadding(
            view.paddingLeft,
            view.paddingTop,
            view.paddingRight,
            initialBottomPadding + maxOf(navigationInsets.bottom, gestureInsets.bottom),
        )
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

fun View.applyTopStatusBarPaddingInsets() {
    val initialTopPadding = paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val statusInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars())
        view.setPadding(
            view.paddingLeft,
            initialTopPadding + statusInsets.top,
            view.paddingRight,
            view.paddingBottom,
        )
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

fun View.applyToolbarStatusBarInsets() {
    val fixedToolbarHeight = layoutParams.height
    val initialTopPadding = paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        view.setPadding(
            view.paddingLeft,
            initialTopPadding + statusTop,
            view.paddingRight,
            view.paddingBottom,
        )
        // Only a fixed pixel height grows with the status bar; MATCH_PARENT and WRAP_CONTENT are
        // negative and stay untouched. A 56 px toolbar under a 24 px status bar becomes 80 px.
        if (fixedToolbarHeight > 0) {
            view.layoutParams = view.layoutParams.apply {
                height = fixedToolbarHeight + statusTop
            }
        }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}

fun View.applyTopStatusBarMarginInsets() {
    // A view whose layout params carry no margins starts from a top margin of 0.
    val initialTopMargin = (layoutParams as? ViewGroup.MarginLayoutParams)?.topMargin ?: 0
    ViewCompat.setOnApplyWindowInsetsListener(this) { view, insets ->
        val statusTop = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top
        (view.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = initialTopMargin + statusTop
        }.also { view.layoutParams = it }
        insets
    }
    ViewCompat.requestApplyInsets(this)
}
