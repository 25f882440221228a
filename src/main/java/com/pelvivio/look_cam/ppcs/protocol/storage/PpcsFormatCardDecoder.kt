/*
 * Turns a device reply to the FormatCard command into a typed result. The reply payload is parsed
 * as a state-result JSON object, and its state is copied into the response.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultPayload
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

internal object PpcsFormatCardDecoder : PpcsCommandDecoder<PpcsFormatCardResponse> {
    override val commandName: String = "FormatCard"

    override fun decode(response: PpcsCommandResponse): PpcsFormatCardResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsStateResultPayload.serializer(),
            response.toPayloadJsonElement(),
        )
        // A reply with no state field gives -1 here rather than throwing.
        return PpcsFormatCardResponse(
            state = payload.state ?: -1,
        )
    }
}
