/*
 * Result of a config-session operation: either a typed value, or a connect failure carrying the
 * session state.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

sealed interface PpcsConfigSessionResult<out T> {
    data class Success<T>(val value: T) : PpcsConfigSessionResult<T>

    /**
     * Typed as Nothing, so it fits any result type; the phase defaults to InitialAcquire.
     */
    data class ConnectFailed(
        val state: PpcsSessionState,
        val phase: PpcsConfigSessionConnectPhase = PpcsConfigSessionConnectPhase.InitialAcquire
    ) : PpcsConfigSessionResult<Nothing>
}
