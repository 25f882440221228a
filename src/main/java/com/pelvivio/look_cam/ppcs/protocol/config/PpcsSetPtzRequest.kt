/*
 * Builds a SetPtz command request whose single integer value is encoded to JSON text by the shared
 * ppcsCommandJson configuration with this class's generated serializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsSetPtzRequest(
    val value: Int
) : PpcsJsonCommandRequest {
    /**
     * When encoded, the command name is written under the key cmd, next to value.
     */
    @SerialName("cmd")
    override val commandName: String = "SetPtz"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
