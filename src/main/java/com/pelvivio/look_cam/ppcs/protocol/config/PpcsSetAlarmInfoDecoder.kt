/*
 * Turns a SetAlarmInfo command response into a PpcsSetAlarmInfoResponse by reading the response
 * payload as JSON and taking its state value.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsStateResultPayload
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/** 解析 SetAlarmInfo 响应；缺少 state 时返回 -1。 */
object PpcsSetAlarmInfoDecoder : PpcsCommandDecoder<PpcsSetAlarmInfoResponse> {
    override val commandName: String = "SetAlarmInfo"

    override fun decode(response: PpcsCommandResponse): PpcsSetAlarmInfoResponse {
        val payload = response.toPayloadJsonElement()
        // Decodes the payload with the shared response settings into the common state-result type;
        // only its state value is kept.
        val state = ppcsCommandResponseJson.decodeFromJsonElement<PpcsStateResultPayload>(payload).state ?: -1
        return PpcsSetAlarmInfoResponse(state)
    }
}
