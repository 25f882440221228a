/*
 * Builds the LevelFlip command, whose only payload is an optional integer under "unused", encoded
 * with the shared ppcsCommandJson settings.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * The unused field defaults to null; whether that null is written out depends on how
 * ppcsCommandJson is configured.
 */
@Serializable
data class PpcsLevelFlipRequest(
    @SerialName("unused")
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "LevelFlip"

    /**
     * Defers to the interface's default implementation.
     */
    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
