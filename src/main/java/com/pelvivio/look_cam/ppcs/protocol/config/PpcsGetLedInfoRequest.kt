/*
 * Builds the request that asks the device for its LED info. It is sent as a JSON command whose
 * "cmd" field holds GetLedInfo.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsGetLedInfoRequest(
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "GetLedInfo"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Encodes with the shared ppcsCommandJson instance and this class's generated serializer, so
     * keys follow the SerialName annotations.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
