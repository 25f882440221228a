/*
 * Carries the old and new lock passwords as a command request, encoded to JSON text through the
 * shared ppcsCommandJson instance with this class's generated serializer.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsUpdateLockPasswordRequest(
    @SerialName("oldpwd")
    val oldPassword: String,
    @SerialName("newpwd")
    val newPassword: String
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "updaetLockPwd"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
