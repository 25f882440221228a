/*
 * Tunes a RecyclerView for smooth flinging by declaring a fixed size and removing all item
 * animations.
 */
package com.pelvivio.look_cam.ui.widget

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

fun RecyclerView.optimizeForStableFling() {
    setHasFixedSize(true)
    (itemAnimator as? SimpleItemAnimator)?.supportsChangeAnimations = false
    itemAnimator = null
}
