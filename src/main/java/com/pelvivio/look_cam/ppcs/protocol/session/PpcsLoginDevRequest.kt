/*
 * Builds the LoginDev command from a password and encodes it to a JSON string with the shared
 * command encoder.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsLoginDevRequest(
    @SerialName("pwd") val password: String,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "LoginDev"

    /**
     * Key names come from the SerialName annotations rather than from the Kotlin property names.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
