/*
 * Bundles the empty-state container with its image and message so callers can update them
 * directly.
 */
package com.pelvivio.look_cam.ui.photos

import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

data class PhotosEmptyStateViews(
    val root: LinearLayout,
    val image: ImageView,
    val message: TextView
)
