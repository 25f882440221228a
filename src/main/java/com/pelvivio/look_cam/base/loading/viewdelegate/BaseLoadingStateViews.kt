/*
 * Shared builders for the loading, error and empty state views: a vertical centered container
 * inside a padded FrameLayout, plus message text, a retry button and a spinner, all sized in dp.
 */
package com.pelvivio.look_cam.base.loading.viewdelegate

import android.content.Context
import android.content.res.Resources
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.pelvivio.look_cam.base.R

internal fun createLoadingStateContainer(context: Context): LinearLayout {
    return LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        // FrameLayout params because createLoadingStateRoot adds this container to a FrameLayout;
        // it fills the root inside the padding.
        layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
    }
}

internal fun createLoadingStateRoot(context: Context, content: LinearLayout): FrameLayout {
    return FrameLayout(context).apply {
        setPadding(24.dp, 24.dp, 24.dp, 24.dp)
        addView(content)
    }
}

internal fun createLoadingMessageText(context: Context, textRes: Int): TextView {
    return TextView(context).apply {
        setText(textRes)
        // The plain float setter is taken as sp.
        textSize = 14f
        gravity = Gravity.CENTER
    }
}

internal fun createRetryButton(context: Context, onClick: () -> Unit): MaterialButton {
    return MaterialButton(
        ContextThemeWrapper(context, R.style.Widget_LookCam_PrimaryButton)
    ).apply {
        setText(R.string.base_retry)
        setOnClickListener { onClick() }
        // LinearLayout params because the button goes into the vertical container; the margin
        // spaces it below the message.
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply {
            topMargin = 12.dp
        }
    }
}

internal fun createLoadingProgress(context: Context): ProgressBar {
    return ProgressBar(context).apply {
        isIndeterminate = true
    }
}

/**
 * Uses the system display density, not the context's, and truncates: 12.dp at density 2.625 gives
 * 31.5, stored as 31.
 */
internal val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
