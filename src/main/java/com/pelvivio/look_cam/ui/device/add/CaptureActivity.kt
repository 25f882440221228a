package com.pelvivio.look_cam.ui.device.add

import android.content.res.Resources

/**
 * Uses system density and truncates, so 10.dp at density 2.75 gives 27.
 */
private val Int.dp: Int
    get() = (this * Resources.getSystem().displayMetrics.density).toInt()
