/*
 * Describes a PauseLiveview command that carries a single integer value, encoded to JSON through
 * the shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsPauseLiveviewRequest(
    val value: Int,
) : PpcsJsonCommandRequest {
    /**
     * Constant command name, emitted under the key cmd alongside value.
     */
    @SerialName("cmd")
    override val commandName: String = "PauseLiveview"

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
