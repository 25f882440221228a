/*
 * Integer switch codes: ON is 1, OFF is 0.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsMediaSwitchState {
    const val ON = 1
    const val OFF = 0
}
