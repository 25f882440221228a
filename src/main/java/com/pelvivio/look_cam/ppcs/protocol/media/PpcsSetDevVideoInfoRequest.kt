/*
 * Holds optional image and stream settings for a SetDevVideoInfo command and serializes them to
 * JSON using the shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request for the SetDevVideoInfo command.
 */
@Serializable
data class PpcsSetDevVideoInfoRequest(
    val brightness: Int? = null,
    val contrast: Int? = null,
    val stream: Int? = null,
    val hue: Int? = null,
    val saturation: Int? = null,
    val rate: Int? = null,
) : PpcsJsonCommandRequest {
    /**
     * Declared in the body rather than the constructor, so callers cannot set a different command
     * name.
     */
    @SerialName("cmd")
    override val commandName: String = "SetDevVideoInfo"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
