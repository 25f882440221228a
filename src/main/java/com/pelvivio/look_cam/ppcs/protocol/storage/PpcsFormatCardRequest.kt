/*
 * Describes the FormatCard command sent to the device, with the command name serialized under the
 * key cmd.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsFormatCardRequest(
    val unused: Int? = null,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "FormatCard"

    /**
     * Uses the interface's default JSON object, while toJsonString encodes this class with its
     * generated serializer.
     */
    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
