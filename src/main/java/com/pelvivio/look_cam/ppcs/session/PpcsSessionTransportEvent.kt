/*
 * Transport events; a failed command-channel read carries its native error code.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsSessionTransportEvent {
    data class CommandReadFailed(val errorCode: Int) : PpcsSessionTransportEvent
}
