/*
 * Connection lifecycle states a session can be in, from Idle through Connecting, Connected and
 * LoggedIn, plus outcomes such as Offline, Reconnecting, PasswordError, InvalidId and Denied.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsSessionState {
    data object Idle : PpcsSessionState
    data object Connecting : PpcsSessionState
    data object Connected : PpcsSessionState
    data object LoggedIn : PpcsSessionState
    data object Offline : PpcsSessionState
    data object Reconnecting : PpcsSessionState
    data object PasswordError : PpcsSessionState
    data object InvalidId : PpcsSessionState
    data object Denied : PpcsSessionState
    data object ConnectOver : PpcsSessionState
}
