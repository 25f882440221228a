/*
 * Defines two ways to issue a JSON command on a session: send returns only a success flag, and
 * execute may wait for a named reply command.
 */
package com.pelvivio.look_cam.ppcs.session

import org.json.JSONObject

interface PpcsCommandExecutor {
    suspend fun send(sessionId: Int, request: JSONObject, timezoneHours: Int): Boolean

    suspend fun execute(
        sessionId: Int,
        parserId: String,
        request: JSONObject,
        waitForCmd: String?,
        timeoutMs: Long,
        timezoneHours: Int,
    ): PpcsCommandResponse?
}
