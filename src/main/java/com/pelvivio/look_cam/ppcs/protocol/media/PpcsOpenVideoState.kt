/*
 * Integer codes 0, 1 and 2 naming the close, main and sub video states.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsOpenVideoState {
    const val CLOSE = 0
    const val MAIN = 1
    const val SUB = 2
}
