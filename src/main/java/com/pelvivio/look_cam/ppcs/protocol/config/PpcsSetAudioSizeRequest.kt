/*
 * Describes the SetAudioSize command: one integer size plus a fixed command name, encoded to JSON
 * text through the shared ppcsCommandJson instance.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * `cmd: "SetAudioSize"` request with the field `size`.
 */
@Serializable
data class PpcsSetAudioSizeRequest(
    val size: Int,
) : PpcsJsonCommandRequest {
    /**
     * Encoded under the key cmd, and the value is fixed and never taken from the constructor.
     */
    @SerialName("cmd")
    override val commandName: String = "SetAudioSize"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Uses this class's generated serializer, so the JSON keys are cmd and size.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
