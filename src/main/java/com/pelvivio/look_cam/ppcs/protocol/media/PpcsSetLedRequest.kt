/*
 * Carries a single LED status value for the SetLed command and turns it into JSON with the shared
 * ppcsCommandJson settings.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request for the SetLed command.
 */
@Serializable
data class PpcsSetLedRequest(
    @SerialName("ledstatus")
    val ledStatus: Int,
) : PpcsJsonCommandRequest {
    /**
     * Fixed in the body, so every SetLed request has the same command name.
     */
    @SerialName("cmd")
    override val commandName: String = "SetLed"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
