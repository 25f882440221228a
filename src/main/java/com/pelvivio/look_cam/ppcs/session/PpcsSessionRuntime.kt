/*
 * Shared helpers for session code: a probe that tells whether the native parsing library responds,
 * a readable label for a command request, and a sender that encodes JSON and writes it to the
 * command channel.
 */
package com.pelvivio.look_cam.ppcs.session

import com.p2p.pppp_api.PPCS_APIs
import mykj.ppcstool.com.LuPPCSParseTool
import org.json.JSONObject

private const val MAX_READ_SIZE = 256 * 1024

private const val READ_TIMEOUT_MS = 10

private const val CHANNEL_CMD: Byte = 0x01

private const val CMD_EVENT_LOG_THROTTLE_MS = 60_000L

private const val EVENT_BUFFER_SIZE = 32

internal fun isJniAvailable(): Boolean {
    return runCatching { LuPPCSParseTool.getVersion() }.isSuccess
}

/**
 * Prefers waitForCmd; otherwise takes the first "cmd" string value from the request text, so
 * {"cmd":"ping"} gives ping, else unknown.
 */
internal fun PpcsCommandRequest.commandLabel(): String =
    waitForCmd
        ?: runCatching {
            CMD_REGEX.find(request.toString())?.groupValues?.getOrNull(1)
        }.getOrNull()
        ?: "unknown"

private val CMD_REGEX = Regex(""""cmd"\s*:\s*"([^"]+)"""")

internal fun sendPackedCommand(
    sessionId: Int,
    json: JSONObject,
    timezoneHours: Int
): Boolean {
    val raw = json.toString()
    val packed = runCatching {
        LuPPCSParseTool.encodeJson(raw, raw.length, timezoneHours)
    }.getOrNull() ?: return false
    // True only if encoding succeeded and the write returned zero or more; a thrown write counts
    // as -1.
    return runCatching {
        PPCS_APIs.PPCS_Write(sessionId, CHANNEL_CMD, packed, packed.size)
    }.getOrElse { -1 } >= 0
}
