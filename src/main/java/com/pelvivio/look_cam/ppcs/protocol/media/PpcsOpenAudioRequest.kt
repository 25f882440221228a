/*
 * Builds the OpenAudio command, with a password under "pwd", an integer state and the command name
 * under "cmd", encoded by the shared ppcsCommandJson.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * Neither password nor state has a default, so every caller must supply both.
 */
@Serializable
data class PpcsOpenAudioRequest(
    @SerialName("pwd")
    val password: String,
    @SerialName("state")
    val state: Int
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "OpenAudio"

    /**
     * Defers to the interface's default implementation rather than building the object here.
     */
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
