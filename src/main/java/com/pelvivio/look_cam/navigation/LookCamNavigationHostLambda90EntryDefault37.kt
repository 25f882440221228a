/*
 * Maps any entry key to its content key through navigation3's defaultContentKey.
 */
package com.pelvivio.look_cam.navigation

import androidx.navigation3.runtime.defaultContentKey

private object LookCamNavigationHostLambda90EntryDefault37 : Function1<Any, Any>
{
    override fun invoke(p1: Any): Any = defaultContentKey(key = p1)
}
