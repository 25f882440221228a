/*
 * Decodes the reply to the ModifyPwd command. The response's payload is turned into a JSON
 * element, read into the payload type whose result may be null, and then wrapped in a response
 * with a non-null result.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

/**
 * 解析 `ModifyPwd` 返回报文中的 `result`；缺失时记为 `Int.MIN_VALUE`。
 */
object PpcsModifyPwdDecoder : PpcsCommandDecoder<PpcsModifyPwdResponse> {
    /**
     * Same value as the request's commandName.
     */
    override val commandName: String = "ModifyPwd"

    override fun decode(
        response: PpcsCommandResponse,
    ): PpcsModifyPwdResponse {
        // A payload that cannot be decoded throws a serialization exception here instead of
        // producing a response.
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsModifyPwdPayload.serializer(),
            response.toPayloadJsonElement(),
        )

        return PpcsModifyPwdResponse(
            result = payload.result ?: Int.MIN_VALUE,
        )
    }
}
