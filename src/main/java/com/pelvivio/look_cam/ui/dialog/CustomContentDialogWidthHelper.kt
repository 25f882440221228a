/*
 * Turns a width policy into a layout. PlatformDefault returns the content view untouched. The
 * compact and medium policies wrap the view in a padded, full-width FrameLayout and give it a
 * fixed pixel width. That width is the policy's dp target converted to pixels, capped by the
 * screen width minus the container padding on both sides.
 */
package com.pelvivio.look_cam.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlin.math.min
import kotlin.math.roundToInt

// Centers the content in a full-width container, limited to the policy's width in dp.
fun wrapCustomContentDialogView(
    contentView: View,
    widthPolicy: CustomContentDialogWidthPolicy
): View {
    if (widthPolicy == CustomContentDialogWidthPolicy.PlatformDefault) {
        return contentView
    }

    val context = contentView.context
    val centerContainerPadding = context.dpToPx(16)
    val centerContainer = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        setPadding(
            centerContainerPadding,
            0,
            centerContainerPadding,
            0
        )
    }
    // For example, at density 2 on a 1080 px screen the padding is 32 px. Compact wants 560 px and
    // may use up to 1016 px, so it gets 560 px.
    val sceneWidthPx = when (widthPolicy) {
        CustomContentDialogWidthPolicy.WrapContentCompact -> {
            context.dialogWidthPx(
                targetWidthDp = 280,
                horizontalMarginPx = centerContainerPadding
            )
        }
        CustomContentDialogWidthPolicy.WrapContentMedium -> {
            context.dialogWidthPx(
                targetWidthDp = 360,
                horizontalMarginPx = centerContainerPadding
            )
        }
        // This branch is needed only so the when expression covers every policy, because the
        // earlier check already returns for this case.
        CustomContentDialogWidthPolicy.PlatformDefault -> {
            return contentView
        }
    }
    val lp = FrameLayout.LayoutParams(
        sceneWidthPx,
        ViewGroup.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER_HORIZONTAL
    )
    contentView.layoutParams = lp
    centerContainer.addView(contentView, lp)
    return centerContainer
}

private fun Context.dialogWidthPx(
    targetWidthDp: Int,
    horizontalMarginPx: Int
): Int {
    // The margin is subtracted once per side, and the result is clamped at zero so a screen
    // narrower than the margins never gives a negative width.
    val marginTotalPx = horizontalMarginPx * 2
    return min(
        dpToPx(targetWidthDp),
        (resources.displayMetrics.widthPixels - marginTotalPx).coerceAtLeast(0)
    )
}

private fun Context.dpToPx(value: Int): Int {
    return (value * resources.displayMetrics.density).roundToInt()
}
