/*
 * Turns a GetDevExInfo command response into a PpcsDevExposureInfoResponse. The response payload
 * is converted to a JSON element, decoded with the shared response Json into
 * PpcsDevExposureInfoPayload, and its exposure and gain fields are copied across.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsGetDevExInfoDecoder : PpcsCommandDecoder<PpcsDevExposureInfoResponse> {
    override val commandName: String = "GetDevExInfo"

    override fun decode(response: PpcsCommandResponse): PpcsDevExposureInfoResponse {
        // Decoding throws a serialization exception if the payload does not fit
        // PpcsDevExposureInfoPayload, and nothing here catches it.
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsDevExposureInfoPayload.serializer(),
            response.toPayloadJsonElement()
        )

        // Values pass through unchanged, with no trimming or defaults, unlike the GetDevInfo
        // decoder.
        return PpcsDevExposureInfoResponse(
            exposure = payload.exposure,
            shutter = payload.shutter,
            analogGain = payload.analogGain,
            digitalGain = payload.digitalGain,
            gainFlag = payload.gainFlag,
            exGain = payload.exGain,
            maxAnalog = payload.maxAnalog,
            minAnalog = payload.minAnalog,
            maxNumber = payload.maxNumber,
            minNumber = payload.minNumber,
            exCompens = payload.exCompens
        )
    }
}
