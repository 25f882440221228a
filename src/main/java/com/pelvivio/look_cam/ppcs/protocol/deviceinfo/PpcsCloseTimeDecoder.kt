/*
 * Decodes a GetCloseTime response by turning its payload into a JSON element, reading it into the
 * all-nullable payload class with the shared JSON settings, then copying the fields into the
 * public response type.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsCloseTimeDecoder : PpcsCommandDecoder<PpcsCloseTimeResponse> {
    override val commandName: String = "GetCloseTime"

    override fun decode(response: PpcsCommandResponse): PpcsCloseTimeResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsCloseTimePayload>(response.toPayloadJsonElement())
        return PpcsCloseTimeResponse(
            values = payload.values ?: 0,
            state = payload.state,
            result = payload.result,
        )
    }
}
