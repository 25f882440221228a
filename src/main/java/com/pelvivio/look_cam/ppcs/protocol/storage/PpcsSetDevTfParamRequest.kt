/*
 * Models the SetDevTfParam command as a serializable request of six integer settings, where
 * videoCycleSeconds uses the JSON key videoCycle and commandName uses the key cmd.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsSetDevTfParamRequest(
    val openRes: Int,
    val alarmRes: Int,
    val loopRes: Int,
    val audio: Int,
    val videoRes: Int,
    @SerialName("videoCycle")
    val videoCycleSeconds: Int,
) : PpcsJsonCommandRequest {
    // Kept out of the primary constructor so copy/equals/hashCode/toString ignore it.
    @SerialName("cmd")
    override val commandName: String = "SetDevTfParam"

    /**
     * Encodes itself with the shared ppcsCommandJson instance, so whether the default-valued
     * commandName appears in the output depends on that instance's settings.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
