/*
 * Turns a PlaybackFile command response into an acknowledgement that keeps only its state. The
 * payload is first converted to a JSON element, then read as a state and result payload.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultPayload
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsPlaybackFileAckDecoder : PpcsCommandDecoder<PpcsPlaybackFileAckResponse> {
    /**
     * PpcsPlaybackFileEventDecoder uses the same command name, so which decoder runs is chosen
     * outside this object.
     */
    override val commandName: String = "PlaybackFile"

    override fun decode(response: PpcsCommandResponse): PpcsPlaybackFileAckResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsStateResultPayload>(
            response.toPayloadJsonElement()
        )
        // Any result value in the payload is ignored here, unlike the event decoder.
        return PpcsPlaybackFileAckResponse(state = payload.state)
    }
}
