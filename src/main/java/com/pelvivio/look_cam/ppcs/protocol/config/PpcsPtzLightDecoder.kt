/*
 * Decodes a GetPTZLight response. The payload is turned into a JSON element, decoded into the
 * lenient PpcsPtzLightPayload, and then normalized so callers never see null fields.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsPtzLightDecoder : PpcsCommandDecoder<PpcsPtzLightResponse> {
    override val commandName: String = "GetPTZLight"

    override fun decode(response: PpcsCommandResponse): PpcsPtzLightResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsPtzLightPayload.serializer(),
            response.toPayloadJsonElement(),
        )
        // A missing value becomes 0. A missing or negative autoClose also becomes 0, so -5 gives
        // 0.
        return PpcsPtzLightResponse(
            value = payload.value ?: 0,
            autoCloseSeconds = (payload.autoCloseSeconds ?: 0).coerceAtLeast(0),
        )
    }
}
