/*
 * Receives notice when the app enters the foreground or background.
 */
package com.pelvivio.look_cam.ppcs.session

interface PpcsWarmSessionAppStateController {
    fun onAppMovedToForeground()
    fun onAppMovedToBackground()
}
