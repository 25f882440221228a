/*
 * Builds the GetDevExInfo command request; its JSON text comes from the shared ppcsCommandJson,
 * and its commandName matches the one PpcsGetDevExInfoDecoder declares.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsGetDevExInfoRequest(
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "GetDevExInfo"
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
