/*
 * Turns a GetDevVideoInfo command response into a PpcsDevVideoInfoResponse. The response payload
 * is converted to a JSON element, read as PpcsDevVideoInfoPayload with the ppcsCommandResponseJson
 * configuration, and copied across field by field.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsGetDevVideoInfoDecoder : PpcsCommandDecoder<PpcsDevVideoInfoResponse> {
    override val commandName: String = "GetDevVideoInfo"

    override fun decode(response: PpcsCommandResponse): PpcsDevVideoInfoResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsDevVideoInfoPayload>(
            response.toPayloadJsonElement(),
        )
        // Each absent field becomes -1, so a payload holding only brightness 50 gives brightness
        // 50 and -1 for contrast, stream, hue, saturation and rate.
        return PpcsDevVideoInfoResponse(
            brightness = payload.brightness ?: -1,
            contrast = payload.contrast ?: -1,
            stream = payload.stream ?: -1,
            hue = payload.hue ?: -1,
            saturation = payload.saturation ?: -1,
            rate = payload.rate ?: -1,
        )
    }
}
