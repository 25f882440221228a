/*
 * Builds the JSON body of the GetDevVideoInfo command, whose fixed cmd name matches the one
 * PpcsGetDevVideoInfoDecoder handles.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * GetDevVideoInfo 命令体。
 */
@Serializable
data class PpcsGetDevVideoInfoRequest(
    @SerialName("unused")
    val unused: Int? = null,
) : PpcsJsonCommandRequest {
    /**
     * Has a default value, so kotlinx.serialization writes cmd only if ppcsCommandJson encodes
     * defaults.
     */
    @SerialName("cmd")
    override val commandName: String = "GetDevVideoInfo"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
