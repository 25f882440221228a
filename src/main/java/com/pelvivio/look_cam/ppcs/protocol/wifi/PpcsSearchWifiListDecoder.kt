package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

internal object PpcsSearchWifiListDecoder : PpcsCommandDecoder<PpcsSearchWifiListResponse> {

    override val commandName: String = "searchWiFiList"

    override fun decode(response: PpcsCommandResponse): PpcsSearchWifiListResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsSearchWifiListPayload.serializer(),
            response.toPayloadJsonElement(),
        )
        return PpcsSearchWifiListResponse(
            items = payload.items.map { item ->
                val ssid = item.ssid.orEmpty()
                // An absent signal falls back to -1, which also feeds the isOther test below.
                val signal = item.signal ?: -1
                // isOther is true only when the SSID is null, empty or whitespace and the signal
                // is missing or exactly -1.
                PpcsWifiListItemResponse(
                    ssid = ssid,
                    signal = signal,
                    isOther = ssid.isBlank() && signal == -1,
                )
            },
        )
    }
}
