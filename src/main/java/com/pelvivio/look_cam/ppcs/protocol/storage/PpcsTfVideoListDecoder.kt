/*
 * Turns a GetTfVideoList command response into a PpcsTfVideoListResponse. The response payload is
 * converted to a JSON element, decoded into PpcsTfVideoListPayload with ppcsCommandResponseJson,
 * and any absent field is filled with a fixed default.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

object PpcsTfVideoListDecoder : PpcsCommandDecoder<PpcsTfVideoListResponse> {
    override val commandName: String = "GetTfVideoList"

    override fun decode(response: PpcsCommandResponse): PpcsTfVideoListResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement(
            PpcsTfVideoListPayload.serializer(),
            response.toPayloadJsonElement(),
        )
        // Missing fields fall back to fixed values: page 1, counts 0, result -1, empty item
        // strings, and zero size and time. For example, a reply with only an empty items list
        // gives page 1, count 0, allCount 0 and result -1.
        return PpcsTfVideoListResponse(
            page = payload.page ?: 1,
            count = payload.count ?: 0,
            allCount = payload.allCount ?: 0,
            result = payload.result ?: -1,
            items = payload.items.map { item ->
                PpcsTfVideoListItemResponse(
                    name = item.name.orEmpty(),
                    patch = item.patch.orEmpty(),
                    sizeBytes = item.sizeBytes ?: 0L,
                    timeSeconds = item.timeSeconds ?: 0L,
                )
            },
        )
    }
}
