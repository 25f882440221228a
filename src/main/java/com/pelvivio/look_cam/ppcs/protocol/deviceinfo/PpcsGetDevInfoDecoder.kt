/*
 * Turns a GetDevInfo command response into a PpcsGetDevInfoResponse by decoding the payload JSON
 * into PpcsGetDevInfoPayload and normalizing it. Missing text fields become empty strings, while
 * signal, state and status values pass through unchanged.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsGetDevInfoDecoder : PpcsCommandDecoder<PpcsGetDevInfoResponse> {
    override val commandName: String = "GetDevInfo"

    override fun decode(response: PpcsCommandResponse): PpcsGetDevInfoResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsGetDevInfoPayload.serializer(),
            response.toPayloadJsonElement()
        )

        // deviceId is trimmed as well as defaulted, so " abc " becomes "abc". iccid and imei go
        // further: a missing, empty or whitespace-only value such as "  " becomes null, so callers
        // test for presence rather than blank text.
        return PpcsGetDevInfoResponse(
            deviceId = payload.deviceId.orEmpty().trim(),
            wifiSsid = payload.wifiSsid.orEmpty(),
            wifiPassword = payload.wifiPassword.orEmpty(),
            wifiSignal = payload.wifiSignal,
            firmwareVersion = payload.firmwareVersion.orEmpty(),
            fourGState = payload.fourGState,
            fourGHotspotState = payload.fourGHotspotState,
            fourGSsid = payload.fourGSsid.orEmpty(),
            fourGPassword = payload.fourGPassword.orEmpty(),
            fourGSignal = payload.fourGSignal,
            ipAddress = payload.ipAddress.orEmpty(),
            lockState = payload.lockState,
            iccid = payload.iccid.orEmpty().trim().ifBlank { null },
            imei = payload.imei.orEmpty().trim().ifBlank { null },
            ledStatus = payload.ledStatus,
            lightStatus = payload.lightStatus
        )
    }
}
