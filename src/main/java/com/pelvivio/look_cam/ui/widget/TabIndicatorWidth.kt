/*
 * Keeps an indicator view as wide as the drawn text of a tab label. bindIndicatorWidthToText runs
 * the update once after the next layout and again after every layout change, posting each time so
 * the label's text layout is final.
 */
package com.pelvivio.look_cam.ui.widget

import android.view.View
import android.widget.TextView
import kotlin.math.ceil

fun bindIndicatorWidthToText(labelView: TextView, indicatorView: View) {
    labelView.post { updateIndicatorWidthToText(labelView, indicatorView) }
    labelView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
        labelView.post { updateIndicatorWidthToText(labelView, indicatorView) }
    }
}

fun updateIndicatorWidthToText(labelView: TextView, indicatorView: View) {
    val text = labelView.text?.toString().orEmpty()
    val renderedWidth = labelView.layout?.let { layout ->
        if (layout.lineCount > 0) ceil(layout.getLineWidth(0)).toInt() else 0
    } ?: 0
    val measuredTextWidth = labelView.paint.measureText(text)
    // Takes the larger of the laid-out first line and the paint measurement, and at least 1. For
    // example, 87.2 and 87.6 both round up to 88, and empty text gives 1.
    val targetWidth = maxOf(renderedWidth, ceil(measuredTextWidth).toInt()).coerceAtLeast(1)
    val indicatorLayoutParams = indicatorView.layoutParams ?: return
    // Layout params are reassigned only on a change, so repeated layout passes stop requesting new
    // layouts.
    if (indicatorLayoutParams.width != targetWidth) {
        indicatorLayoutParams.width = targetWidth
        indicatorView.layoutParams = indicatorLayoutParams
    }
}
