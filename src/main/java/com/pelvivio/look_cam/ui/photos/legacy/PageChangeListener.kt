/*
 * Forwards ViewPager2 page selections to the callback currently held in State, so replacing it
 * needs no re-registration.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import androidx.compose.runtime.State
import androidx.viewpager2.widget.ViewPager2

internal class PageChangeListener(
    private val latestOnIndexChanged: State<(Int) -> Unit>,
) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        latestOnIndexChanged.value(position)
    }
}
