/*
 * Builds the SetCloseTime device command, which carries one integer under the JSON key "values"
 * and is encoded with the shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsSetCloseTimeRequest(
    val values: Int,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "SetCloseTime"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)

    override fun toJsonObject(): JSONObject = super.toJsonObject()
}
