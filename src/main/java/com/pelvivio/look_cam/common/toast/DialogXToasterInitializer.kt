/*
 * Initialization hook that receives the Application but performs no work.
 */
package com.pelvivio.look_cam.common.toast

import android.app.Application

object DialogXToasterInitializer {
    fun init(@Suppress("UNUSED_PARAMETER") app: Application) {
        // 空实现。
    }
}
