/*
 * Supplies the navigation3 default content key for any route, unchanged, as a function object.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.defaultContentKey

internal object LookCamNavigationHostContentKey63 : (Any) -> Any {
    override fun invoke(route: Any): Any {
        return defaultContentKey(route)
    }
}
