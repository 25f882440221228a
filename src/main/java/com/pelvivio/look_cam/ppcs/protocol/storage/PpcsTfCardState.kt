/*
 * Integer codes for a TF card's state: 0 means not inserted, 1 ready, 2 error.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

object PpcsTfCardState {
    const val NOT_INSERTED = 0
    const val READY = 1
    const val ERROR = 2
}
