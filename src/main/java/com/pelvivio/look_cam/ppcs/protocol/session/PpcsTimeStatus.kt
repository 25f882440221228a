/*
 * Groups the two integer status codes, enabled and disabled, as constants.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

object PpcsTimeStatus {
    const val ENABLED = 1
    const val DISABLED = 2
}
