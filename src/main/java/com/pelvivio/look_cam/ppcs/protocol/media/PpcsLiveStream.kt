/*
 * Integer stream codes; MAIN and MAIN_LEVEL both equal 1, SUB and SECONDARY_LEVEL both equal 2.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

object PpcsLiveStream {
    const val MAIN = 1
    const val MAIN_LEVEL = 1
    const val SECONDARY_LEVEL = 2
    const val SUB = 2
    const val THIRD = 3
}
