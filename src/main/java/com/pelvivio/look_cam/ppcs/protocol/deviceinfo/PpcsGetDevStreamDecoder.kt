/*
 * Decodes a GetDevStream command response. The response payload is converted to a JSON element,
 * deserialized into PpcsDevStreamPayload with ppcsCommandResponseJson, then mapped to a
 * PpcsDevStreamResponse holding three stream strings.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsGetDevStreamDecoder : PpcsCommandDecoder<PpcsDevStreamResponse> {
    override val commandName: String = "GetDevStream"

    override fun decode(response: PpcsCommandResponse): PpcsDevStreamResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsDevStreamPayload>(
            response.toPayloadJsonElement(),
        )

        // A missing stream value becomes an empty string and surrounding whitespace is trimmed, so
        // " main " becomes "main" and null becomes "".
        return PpcsDevStreamResponse(
            mainStream = payload.mainStream.orEmpty().trim(),
            subStream = payload.subStream.orEmpty().trim(),
            threeStream = payload.threeStream.orEmpty().trim(),
        )
    }
}
