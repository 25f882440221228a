/*
 * Turns a numeric connect error code into a session state. Break and buffer-full codes become
 * ConnectOver, a bad id or prefix becomes InvalidId, and every other code becomes Offline.
 */
package com.pelvivio.look_cam.ppcs.session

object PpcsSessionErrorMapper {
    fun mapConnectError(code: Int): PpcsSessionState = when (code) {
        PpcsSessionErrors.USER_CONNECT_BREAK,
        PpcsSessionErrors.REMOTE_SITE_BUFFER_FULL,
            -> PpcsSessionState.ConnectOver
        PpcsSessionErrors.INVALID_ID,
        PpcsSessionErrors.INVALID_PREFIX,
            -> PpcsSessionState.InvalidId
        // Any code not listed above, INVALID_PARAMETER included, also falls through to Offline.
        PpcsSessionErrors.DEVICE_NOT_ONLINE,
        PpcsSessionErrors.TIME_OUT,
            -> PpcsSessionState.Offline
        else -> PpcsSessionState.Offline
    }
}
