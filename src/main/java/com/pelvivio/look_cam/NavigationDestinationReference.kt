/*
 * A function object that forwards each route and top-level tab change to
 * MainActivity.onNavigationDestinationChanged. It serves wherever a (route, tab) callback is
 * expected.
 */
package com.pelvivio.look_cam

import com.pelvivio.look_cam.navigation.LookCamRoute
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab

private class NavigationDestinationReference(private val activity: MainActivity) :
    (LookCamRoute, LookCamTopLevelTab) -> Unit {
    override fun invoke(route: LookCamRoute, tab: LookCamTopLevelTab) {
        activity.onNavigationDestinationChanged(route, tab)
    }
}
