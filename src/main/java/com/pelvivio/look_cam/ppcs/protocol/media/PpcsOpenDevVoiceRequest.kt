/*
 * Describes the OpenDevVoice command, which carries one integer state, and encodes it as JSON text
 * through the shared ppcsCommandJson instance with the class's generated serializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsOpenDevVoiceRequest(
    val state: Int,
) : PpcsJsonCommandRequest {
    /**
     * This is a constant body property, so kotlinx.serialization writes it as "cmd" only if
     * ppcsCommandJson encodes default values.
     */
    @SerialName("cmd")
    override val commandName: String = "OpenDevVoice"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
