/*
 * Adds text buttons at the start and end of a MaterialToolbar and binds their labels and click
 * handlers. bindTextActions gets each button through ensureTextActionView, which finds it by tag
 * or creates, styles and adds it once. Because of this, calling bindTextActions again updates the
 * labels without adding duplicate views. A button with no text is hidden, and a button with no
 * handler is shown dimmed and disabled.
 */
package com.pelvivio.look_cam.ui.widget

import android.util.TypedValue
import android.view.Gravity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textview.MaterialTextView
import com.pelvivio.look_cam.R

fun MaterialToolbar.bindTextActions(
    startText: CharSequence?,
    endText: CharSequence?,
    onStartClick: (() -> Unit)?,
    onEndClick: (() -> Unit)?
) {
    // Both buttons are created on the first call, even if only one has text.
    val startView = ensureTextActionView(isStart = true)
    val endView = ensureTextActionView(isStart = false)

    startView.text = startText
    startView.isVisible = !startText.isNullOrBlank()
    startView.isEnabled = onStartClick != null
    startView.alpha = if (startView.isEnabled) 1f else 0.45f
    // The listener is set on every call and replaces the previous handler.
    startView.setOnClickListener { onStartClick?.invoke() }

    endView.text = endText
    endView.isVisible = !endText.isNullOrBlank()
    endView.isEnabled = onEndClick != null
    endView.alpha = if (endView.isEnabled) 1f else 0.45f
    endView.setOnClickListener { onEndClick?.invoke() }
}

private fun MaterialToolbar.ensureTextActionView(isStart: Boolean): MaterialTextView {
    // The tag lookup finds a button created by an earlier call, so repeated calls reuse it instead
    // of adding another.
    val tag = if (isStart) TAG_START_ACTION else TAG_END_ACTION
    (findViewWithTag<View>(tag) as? MaterialTextView)?.let { return it }

    return MaterialTextView(context).apply {
        this.tag = tag
        setTextColor(ContextCompat.getColor(context, R.color.title_blue))
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
        setPadding(dp(12), 0, dp(12), 0)
        gravity = if (isStart) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.END or Gravity.CENTER_VERTICAL
        background = ContextCompat.getDrawable(context, resolveSelectableBorderlessAttr())
        isClickable = true
        isFocusable = true

        val lp = Toolbar.LayoutParams(
            Toolbar.LayoutParams.WRAP_CONTENT,
            Toolbar.LayoutParams.WRAP_CONTENT
        ).apply {
            gravity = if (isStart) Gravity.START or Gravity.CENTER_VERTICAL else Gravity.END or Gravity.CENTER_VERTICAL
            // The start button takes the navigation slot margin and the end button takes the
            // action slot margin, each only on its outer edge.
            marginStart = if (isStart) resources.getDimensionPixelOffset(R.dimen.toolbar_navigation_slot_margin_start) else 0
            marginEnd = if (isStart) 0 else resources.getDimensionPixelOffset(R.dimen.toolbar_action_slot_margin_end)
        }
        layoutParams = lp
        // The button starts hidden; bindTextActions sets its visibility right after.
        isVisible = false
        this@ensureTextActionView.addView(this)
    }
}

private fun MaterialToolbar.dp(value: Int): Int {
    // The result is truncated toward zero: 12 at density 2.625 gives 31.
    return (value * resources.displayMetrics.density).toInt()
}

/**
 * Resolves the theme's borderless ripple attribute to the drawable resource id used as the button
 * background.
 */
private fun View.resolveSelectableBorderlessAttr(): Int {
    val value = TypedValue()
    context.theme.resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, value, true)
    return value.resourceId
}

private const val TAG_START_ACTION = "lookcam_toolbar_start_action"
private const val TAG_END_ACTION = "lookcam_toolbar_end_action"
