/*
 * Turns a GetAlarmInfo reply into a PpcsAlarmInfoResponse and fills a fixed default for each field
 * the device leaves out, so callers never see nulls except for the optional second time window.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsCommandDecoder
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandResponseJson
import com.pelvivio.look_cam.ppcs.protocol.toPayloadJsonElement
import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import kotlinx.serialization.json.decodeFromJsonElement

object PpcsAlarmInfoDecoder : PpcsCommandDecoder<PpcsAlarmInfoResponse> {
    override val commandName: String = "GetAlarmInfo"

    /**
     * Integer switches become true only when they are exactly 1, so 0, 2 or a missing value all
     * read as false. Missing values default to "00:00" for the times, 30 for the interval and 0
     * for the sensitivity.
     */
    override fun decode(response: PpcsCommandResponse): PpcsAlarmInfoResponse {
        val payload = ppcsCommandResponseJson.decodeFromJsonElement<PpcsAlarmInfoPayload>(
            response.toPayloadJsonElement(),
        )
        val flag = payload.flag ?: 0
        return PpcsAlarmInfoResponse(
            flag = flag,
            timeEnabled = payload.timeEnabled == 1,
            startTime = payload.startTime ?: "00:00",
            endTime = payload.endTime ?: "00:00",
            twoTime = payload.twoTime?.trim().takeIf { !it.isNullOrBlank() },
            twoEnd = payload.twoEnd?.trim().takeIf { !it.isNullOrBlank() },
            audioEnabled = payload.audioEnabled == 1,
            pushEnabled = payload.pushEnabled == 1,
            osdEnabled = payload.osdEnabled == 1,
            intervalSeconds = payload.intervalSeconds ?: 30,
            sensitivity = payload.sensitivity ?: 0,
        )
    }
}
