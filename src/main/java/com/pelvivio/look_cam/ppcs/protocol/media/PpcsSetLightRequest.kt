/*
 * Builds the "SetLight" command, which carries one caller-supplied integer light status.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsSetLightRequest(
    @SerialName("lightstatus")
    val lightStatus: Int
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "SetLight"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Encodes with this class's generated serializer, so the JSON keys follow the SerialName
     * annotations: "cmd" and "lightstatus".
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
