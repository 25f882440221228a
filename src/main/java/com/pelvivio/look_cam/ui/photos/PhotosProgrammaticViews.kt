/*
 * Builds an empty-state panel in code: a centred vertical layout with a 160dp image above a bold
 * message. The root starts out GONE, so callers must make it visible themselves, and the returned
 * bundle lets them change the image and text later. Sizes are converted with the dp extension,
 * which uses the system display density.
 */
package com.pelvivio.look_cam.ui.photos

import android.content.Context
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.pelvivio.look_cam.R

fun createPhotosEmptyState(context: Context): PhotosEmptyStateViews {
    val emptyImage = ImageView(context).apply {
        contentDescription = null
        scaleType = ImageView.ScaleType.FIT_CENTER
        setImageResource(R.mipmap.ic_empty_no_file)
        // These are LinearLayout params because the image goes into a LinearLayout; at density
        // 2.0, 160.dp gives 320 px.
        layoutParams = LinearLayout.LayoutParams(160.dp, 160.dp)
    }
    val emptyMessage = TextView(context).apply {
        gravity = android.view.Gravity.CENTER
        includeFontPadding = false
        letterSpacing = 0.02f
        textSize = 19f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(ContextCompat.getColor(context, R.color.generalTextBlackColor))
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(16.dp, 8.dp, 16.dp, 30.dp) }
    }
    val emptyRoot = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        gravity = android.view.Gravity.CENTER
        setBackgroundColor(ContextCompat.getColor(context, R.color.white))
        visibility = View.GONE
        addView(emptyImage)
        addView(emptyMessage)
    }
    return PhotosEmptyStateViews(emptyRoot, emptyImage, emptyMessage)
}

/**
 * Truncates toward zero: at density 1.5, 3.dp is 4.5, which becomes 4 px. It uses system
 * resources, not any passed context.
 */
val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
