/*
 * Models a password-carrying device command as a serializable request. toJsonString encodes it
 * with the shared ppcsCommandJson, using the JSON keys "pwd" for the password and "cmd" for the
 * fixed command name.
 */
package com.pelvivio.look_cam.ppcs.protocol.maintenance

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class PpcsSelfDestructRequest(
    @SerialName("pwd") val password: String,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "selfDestruct"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(this)
}
