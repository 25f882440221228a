/*
 * Builds the GetCloseTime command request; its JSON text comes from the shared ppcsCommandJson,
 * with commandName bound to the serial key cmd.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsGetCloseTimeRequest(
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "GetCloseTime"
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
