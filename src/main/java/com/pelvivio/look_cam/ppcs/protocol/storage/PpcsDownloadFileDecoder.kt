/*
 * Turns a DownloadFile command reply into a typed response by reading the payload as a
 * state/result object and keeping only its state.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultPayload
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsDownloadFileDecoder : PpcsCommandDecoder<PpcsDownloadFileResponse> {

    /**
     * Matches the cmd value that PpcsDownloadFileRequest sends.
     */
    override val commandName: String = "DownloadFile"

    override fun decode(response: PpcsCommandResponse): PpcsDownloadFileResponse {
        // Errors from parsing the payload or decoding the JSON are not caught here and reach the
        // caller.
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsStateResultPayload>(
            response.toPayloadJsonElement(),
        )

        // Other payload fields are dropped, and isAccepted later judges this state.
        return PpcsDownloadFileResponse(state = payload.state)
    }
}
