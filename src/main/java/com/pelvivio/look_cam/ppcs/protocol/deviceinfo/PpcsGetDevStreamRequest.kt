/*
 * Builds the JSON body of the GetDevStream command as a serializable data class with a fixed cmd
 * property, encoded through the shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * GetDevStream 命令体。
 */
@Serializable
data class PpcsGetDevStreamRequest(
    @SerialName("unused")
    val unused: Int? = null,
) : PpcsJsonCommandRequest {
    /**
     * Serialized under the key cmd; since it has a default value, kotlinx.serialization writes it
     * only if ppcsCommandJson encodes defaults.
     */
    @SerialName("cmd")
    override val commandName: String = "GetDevStream"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * Uses this class's own generated serializer, so the keys follow the SerialName annotations
     * here.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
