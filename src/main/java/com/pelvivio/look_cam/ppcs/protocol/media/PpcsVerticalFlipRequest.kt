/*
 * Builds the "VerticalFlip" command, which the code fills with no caller data.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsVerticalFlipRequest(
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "VerticalFlip"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
