/*
 * Decodes a GetDevTfParam response into a PpcsDevTfParamResponse. The response payload is first
 * turned into a JSON element, then decoded with the shared response Json into the nullable fields
 * of PpcsDevTfParamPayload. Those fields are then normalized into defaults, nulls or booleans.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsDevTfParamDecoder : PpcsCommandDecoder<PpcsDevTfParamResponse> {
    override val commandName: String = "GetDevTfParam"

    override fun decode(response: PpcsCommandResponse): PpcsDevTfParamResponse {
        // A payload that does not fit the payload class makes this call throw, and no fallback
        // value is produced here.
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsDevTfParamPayload.serializer(),
            response.toPayloadJsonElement(),
        )
        // A missing state or videoRes becomes 0, and a missing cycle becomes 180 seconds. A
        // negative space value becomes null, so totalSpaceMb -1 gives null. A flag is true only
        // when it equals 1, so 2 or null gives false.
        return PpcsDevTfParamResponse(
            state = payload.state ?: 0,
            totalSpaceMb = payload.totalSpaceMb?.takeIf { it >= 0 },
            freeSpaceMb = payload.freeSpaceMb?.takeIf { it >= 0 },
            openResEnabled = payload.openResEnabled == 1,
            alarmResEnabled = payload.alarmResEnabled == 1,
            loopResEnabled = payload.loopResEnabled == 1,
            audioEnabled = payload.audioEnabled == 1,
            videoRes = payload.videoRes ?: 0,
            videoCycleSeconds = payload.videoCycleSeconds ?: 180,
        )
    }
}
