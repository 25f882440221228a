/*
 * Turns a session CMD packet or a raw JSON string into a typed event. Both entry points pass a
 * command name and a parsed response into decodeTypedCmdEvent. That function matches the name
 * against known commands and builds the matching event class, reading fields through
 * PpcsResponseReader. Any other name yields PpcsTypedCmdEvent.Unknown, so that path returns a
 * value for every name; only the raw JSON overload can return null.
 */
@file:JvmName("PpcsTypedCmdEventKt")

package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.protocol.storage.PpcsPlaybackFileEventDecoder
import com.pelvivio.look_cam.ppcs.session.PpcsCmdPacket
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

/**
 * Decodes the string command field plus already-parsed/decoded response fields from a
 * session CMD packet.
 */
internal fun PpcsCmdPacket.toTypedCmdEvent(): PpcsTypedCmdEvent = decodeTypedCmdEvent(
    virtualDeviceId = virtualDeviceId,
    commandName = cmd,
    response = response,
    receivedAt = receivedAt
)

/**
 * Convenience overload for callers that hold the raw JSON response string rather than a
 * [PpcsCmdPacket]; returns null when the command envelope cannot be parsed.
 */
internal fun decodeTypedCmdEvent(
    virtualDeviceId: String,
    rawJson: String,
    receivedAt: Long,
    rawPayload: ByteArray? = null
): PpcsTypedCmdEvent? {
    // When parseCommandEnvelope yields null, the overload returns null without matching any
    // command.
    val envelope = parseCommandEnvelope(rawJson, rawPayload) ?: return null
    return decodeTypedCmdEvent(virtualDeviceId, envelope.cmd, envelope.response, receivedAt)
}

internal fun decodeTypedCmdEvent(
    virtualDeviceId: String,
    commandName: String,
    response: PpcsCommandResponse,
    receivedAt: Long
): PpcsTypedCmdEvent {
    // Matching is exact and case-sensitive on the command string. PauseLiveview and DoCapture both
    // read value, which becomes 0 when absent.
    return when (commandName) {
        PpcsPlaybackFileEventDecoder.commandName -> PpcsPlaybackFileCmdEvent(
            virtualDeviceId = virtualDeviceId,
            receivedAt = receivedAt,
            response = PpcsPlaybackFileEventDecoder.decode(response),
            rawSummary = response.toSafeLogSummary()
        )
        "PauseLiveview" -> PpcsPauseLiveviewCmdEvent(
            virtualDeviceId = virtualDeviceId,
            receivedAt = receivedAt,
            value = PpcsResponseReader(response).int("value"),
            rawSummary = response.toSafeLogSummary()
        )
        "DoCapture" -> PpcsDoCaptureCmdEvent(
            virtualDeviceId = virtualDeviceId,
            receivedAt = receivedAt,
            value = PpcsResponseReader(response).int("value"),
            rawSummary = response.toSafeLogSummary()
        )
        "vlMessage" -> {
            val reader = PpcsResponseReader(response)
            PpcsVlMessageCmdEvent(
                virtualDeviceId = virtualDeviceId,
                receivedAt = receivedAt,
                sonCmd = reader.string("sonCmd").trim(),
                usbStatus = reader.int("usbStatus").takeIf { reader.contains("usbStatus") },
                result = reader.int("result").takeIf { reader.contains("result") },
                rawSummary = response.toSafeLogSummary()
            )
        }
        else -> PpcsTypedCmdEvent.Unknown(
            virtualDeviceId = virtualDeviceId,
            commandName = commandName,
            receivedAt = receivedAt,
            rawSummary = response.toSafeLogSummary()
        )
    }
}
