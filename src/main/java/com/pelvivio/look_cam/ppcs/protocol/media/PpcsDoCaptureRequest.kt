/*
 * Builds the DoCapture command, with an integer value (default 0) under "value" and the command
 * name under "cmd", encoded through the shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsDoCaptureRequest(
    @SerialName("value")
    val value: Int = 0
) : PpcsJsonCommandRequest {
    /**
     * Declared in the body with an initializer rather than as a constructor parameter, so every
     * instance carries the same name.
     */
    @SerialName("cmd")
    override val commandName: String = "DoCapture"

    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    /**
     * Uses this class's generated serializer, so the SerialName keys decide the JSON field names.
     */
    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
