/*
 * Turns a GetLedInfo command response into a PpcsLedInfoResponse by converting the payload to a
 * JSON element and reading it as PpcsLedInfoPayload.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsLedInfoDecoder : PpcsCommandDecoder<PpcsLedInfoResponse> {
    override val commandName: String = "GetLedInfo"

    override fun decode(response: PpcsCommandResponse): PpcsLedInfoResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsLedInfoPayload>(
            response.toPayloadJsonElement(),
        )
        // An absent control or flag becomes 0, and an absent start or end time becomes "00:00".
        // The second times are trimmed and turned into null when blank, so both "  " and an absent
        // value give null, while " 07:30 " gives "07:30".
        return PpcsLedInfoResponse(
            control = payload.control ?: 0,
            startTime = payload.startTime ?: "00:00",
            endTime = payload.endTime ?: "00:00",
            flag = payload.flag ?: 0,
            twoTime = payload.twoTime?.trim()?.takeIf { it.isNotEmpty() },
            twoEnd = payload.twoEnd?.trim()?.takeIf { it.isNotEmpty() },
        )
    }
}
