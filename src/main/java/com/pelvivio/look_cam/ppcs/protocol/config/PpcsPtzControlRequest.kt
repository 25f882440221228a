/*
 * Holds the camera's PTZControl command and serializes it with the shared ppcsCommandJson. Whether
 * cmd and a null xyvalue appear in the output depends on that instance's encodeDefaults setting.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsPtzControlRequest(
    val speed: Int,
    val direct: Int,
    val mode: Int,
    @SerialName("xyvalue") val xyValue: String? = null,
) : PpcsJsonCommandRequest {
    /**
     * Fixed body property, not a constructor argument, so callers cannot change the command name.
     */
    @SerialName("cmd")
    override val commandName: String = "PTZControl"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
