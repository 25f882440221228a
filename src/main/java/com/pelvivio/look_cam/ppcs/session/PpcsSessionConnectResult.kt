/*
 * Models the outcome of a session connect. Success carries the session id, work mode, decoded
 * LOGIN_DEV reply and whether the session was newly opened. Failure carries only the resulting
 * session state.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.protocol.session.PpcsLoginDevResponse
import com.pelvivio.look_cam.ppcs.protocol.session.decodeLoginDev

sealed interface PpcsSessionConnectResult {
    /**
     * loginDevExecuted defaults to openedNew, so a result for a reused session (openedNew false)
     * reports LOGIN_DEV as not sent unless the caller says otherwise.
     */
    data class Success(
        val sessionId: Int,
        val workMode: PpcsWorkMode,
        val loginResponse: PpcsLoginDevResponse,
        val openedNew: Boolean = true,
        val loginDevExecuted: Boolean = openedNew,
    ) : PpcsSessionConnectResult {
        /**
         * Takes a raw command response and decodes it with decodeLoginDev before delegating to the
         * primary constructor, so a caller holding an undecoded reply does not have to decode it
         * first.
         */
        constructor(
            sessionId: Int,
            workMode: PpcsWorkMode,
            loginResponse: PpcsCommandResponse,
            openedNew: Boolean = true,
            loginDevExecuted: Boolean = openedNew,
        ) : this(
            sessionId = sessionId,
            workMode = workMode,
            loginResponse = loginResponse.decodeLoginDev(),
            openedNew = openedNew,
            loginDevExecuted = loginDevExecuted,
        )
    }

    data class Failure(val state: PpcsSessionState) : PpcsSessionConnectResult
}
