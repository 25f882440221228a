/*
 * Turns a command response into a state and result pair: the payload is taken as a JSON element,
 * decoded into the nullable payload type, and then copied into the public response type.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsStateResultDecoder : PpcsCommandDecoder<PpcsStateResultResponse> {
    /**
     * This is not the name of a real device command.
     */
    override val commandName: String = "<state-or-result>"

    override fun decode(response: PpcsCommandResponse): PpcsStateResultResponse {
        // A missing state or result key stays null because both payload fields default to null.
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsStateResultPayload.serializer(),
            response.toPayloadJsonElement(),
        )
        return PpcsStateResultResponse(
            state = payload.state,
            result = payload.result,
        )
    }
}
