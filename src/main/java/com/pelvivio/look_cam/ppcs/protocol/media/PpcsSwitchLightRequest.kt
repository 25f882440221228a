/*
 * Builds the "SwitchLight" command. Unlike SetLight, its single integer keeps its own key "value"
 * and defaults to 0.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsSwitchLightRequest(
    val value: Int = 0
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "SwitchLight"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Uses the generated serializer with the shared ppcsCommandJson settings.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
