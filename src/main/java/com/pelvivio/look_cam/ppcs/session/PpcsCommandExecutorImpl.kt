/*
 * Issues JSON commands through the native layer and returns a failure value at once when
 * isJniAvailable reports false. send only packs and sends the request. execute does the same when
 * no reply command is named. Otherwise it builds a short-lived command bus bound to the session,
 * runs the request through it to wait for the reply, and closes the bus afterwards.
 */
package com.pelvivio.look_cam.ppcs.session

import android.os.SystemClock
import com.pelvivio.look_cam.common.log.Logger
import org.json.JSONObject

class PpcsCommandExecutorImpl(
    private val logger: Logger,
) : PpcsCommandExecutor {
    override suspend fun send(sessionId: Int, request: JSONObject, timezoneHours: Int): Boolean {
        if (!isJniAvailable()) {
            return false
        }
        return sendCommand(sessionId, request, timezoneHours)
    }

    override suspend fun execute(
        sessionId: Int,
        parserId: String,
        request: JSONObject,
        waitForCmd: String?,
        timeoutMs: Long,
        timezoneHours: Int,
    ): PpcsCommandResponse? {
        if (!isJniAvailable()) {
            return null
        }
        // Without a reply command to wait for, the command is only sent.
        if (waitForCmd.isNullOrBlank()) {
            // A successful send yields an empty response rather than null, so callers can tell a
            // sent command from a failed one.
            return sendCommand(sessionId, request, timezoneHours).let { ok ->
                if (ok) PpcsCommandResponse() else null
            }
        }
        // The executor passes itself to the bus as its commandExecutor and reuses parserId as the
        // virtual device id. The bus's own parser id appends the elapsed-realtime milliseconds, so
        // "cam1" at 52340 ms becomes "cam1-52340".
        val bus = PpcsSessionCmdBusImpl(
            logger = logger,
            commandExecutor = this,
            virtualDeviceId = parserId,
            sessionId = sessionId,
            parserId = "$parserId-${SystemClock.elapsedRealtime()}",
        )
        return try {
            val commandRequest = PpcsCommandRequest(
                virtualDeviceId = parserId,
                request = request,
                waitForCmd = waitForCmd,
                timeoutMs = timeoutMs,
                timezoneHours = timezoneHours,
            )
            bus.execute(commandRequest)
        } finally {
            // Running in finally closes the bus whether execute returns or throws, including on
            // coroutine cancellation.
            bus.close()
        }
    }

    private fun sendCommand(sessionId: Int, json: JSONObject, timezoneHours: Int): Boolean {
        return sendPackedCommand(sessionId, json, timezoneHours)
    }
}
