/*
 * Builds the ModifyPwd command from the current and new password, sent under the pwd and newpwd
 * keys, and encodes it with the shared command Json instance.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsModifyPasswordRequest(
    @SerialName("pwd") val oldPassword: String,
    @SerialName("newpwd") val newPassword: String,
) : PpcsJsonCommandRequest {

    /**
     * Fixed per command; SerialName maps it to the cmd key when encoded.
     */
    @SerialName("cmd")
    override val commandName: String = "ModifyPwd"

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
