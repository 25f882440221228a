/*
 * Turns a camera's LoginDev command response into a PpcsLoginDevResponse by first decoding the
 * payload JSON into the all-nullable PpcsLoginDevPayload, then filling in defaults for fields the
 * camera left out.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.protocol.media.PpcsAudioType
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsLoginDevDecoder : PpcsCommandDecoder<PpcsLoginDevResponse> {
    override val commandName: String = "LoginDev"

    override fun decode(response: PpcsCommandResponse): PpcsLoginDevResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            deserializer = PpcsLoginDevPayload.serializer(),
            element = response.toPayloadJsonElement(),
        )
        // A missing result becomes Int.MIN_VALUE, and a missing connectNum or timeStatus becomes
        // 0. Both capability booleans are true only for exactly 1, so a null, 0 or 2 gives false.
        return PpcsLoginDevResponse(
            result = payload.result ?: Int.MIN_VALUE,
            connectNum = payload.connectNum ?: 0,
            deviceType = payload.deviceType.orEmpty().trim(),
            audioType = PpcsAudioType.normalizeOrLegacyDefault(payload.audioType),
            // Missing or non-positive sample rates fall back to 8 kHz.
            sampleRate = payload.sampleRate?.takeIf { it > 0 } ?: 8000,
            supportsTimeFlag = payload.time == 1,
            timeStatus = payload.timeStatus ?: 0,
            supportsCloudStorage = payload.cloudStorageType == 1,
        )
    }
}
