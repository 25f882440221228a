/*
 * Lists the distinct outcomes a PPCS access or check can report; each case is a data-free
 * singleton, so callers can branch exhaustively with `when`.
 */
package com.pelvivio.look_cam.ppcs

/**
 * PPCS 接入状态。
 */
sealed class PpcsAccessState {
    data object NotInitialized : PpcsAccessState()
    data object InvalidId : PpcsAccessState()
    data object Ready : PpcsAccessState()
    data object Offline : PpcsAccessState()
    data object ConnectOver : PpcsAccessState()
    data object Denied : PpcsAccessState()
    data object PasswordError : PpcsAccessState()
    data object UnknownError : PpcsAccessState()
}
