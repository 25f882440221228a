/*
 * Decodes a PlaybackFile response into an event that carries both the state and the result. It
 * reads the same state and result payload as the acknowledgement decoder.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultPayload
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsPlaybackFileEventDecoder : PpcsCommandDecoder<PpcsPlaybackFileEventResponse> {
    override val commandName: String = "PlaybackFile"

    override fun decode(response: PpcsCommandResponse): PpcsPlaybackFileEventResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsStateResultPayload>(
            response.toPayloadJsonElement()
        )
        return PpcsPlaybackFileEventResponse(
            state = payload.state,
            result = payload.result ?: 0
        )
    }
}
