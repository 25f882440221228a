/*
 * Serializable request that names the GetAlarmInfo command; its JSON string comes from the shared
 * ppcsCommandJson encoder using this class's serializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsGetAlarmInfoRequest(
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    /**
     * When serialized, the command name goes under the key cmd.
     */
    @SerialName("cmd")
    override val commandName: String = "GetAlarmInfo"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
