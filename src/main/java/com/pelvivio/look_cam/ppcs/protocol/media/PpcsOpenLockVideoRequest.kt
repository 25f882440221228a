/*
 * Describes the OpenLockVideo command with a single integer value and encodes it as JSON text
 * through ppcsCommandJson, while toJsonObject keeps the interface's own conversion.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsOpenLockVideoRequest(
    val value: Int,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "OpenLockVideo"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
