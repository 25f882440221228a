/*
 * Describes the SetDevCsFun command: one integer values field plus a fixed command name, encoded
 * to JSON text through the shared ppcsCommandJson instance.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * `cmd: "SetDevCsFun"` request with the field `values`.
 */
@Serializable
data class PpcsSetDevCsFunRequest(
    val values: Int,
) : PpcsJsonCommandRequest {
    /**
     * Encoded under the key cmd, and the value is fixed and never taken from the constructor.
     */
    @SerialName("cmd")
    override val commandName: String = "SetDevCsFun"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Uses this class's generated serializer, so the JSON keys are cmd and values.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
