/*
 * Builds the "Open4G" command, which holds only a state value, and encodes it as JSON with the
 * shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsOpen4GRequest(
    @SerialName("state")
    val state: Int,
) : PpcsJsonCommandRequest {
    /**
     * Set in the class body, so the command name cannot be passed in or changed.
     */
    @SerialName("cmd")
    override val commandName: String = "Open4G"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
