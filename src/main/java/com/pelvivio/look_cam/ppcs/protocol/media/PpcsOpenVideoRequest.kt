/*
 * Describes an OpenVideo command whose four constructor fields are encoded to JSON by the shared
 * ppcsCommandJson configuration, with password and userId renamed to pwd and userid.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsOpenVideoRequest(
    val state: Int,
    @SerialName("pwd")
    val password: String,
    val stream: Int,
    @SerialName("userid")
    val userId: Int,
) : PpcsJsonCommandRequest {
    /**
     * Fixed per class and written under the key cmd, since it is not a constructor parameter and
     * callers cannot set it.
     */
    @SerialName("cmd")
    override val commandName: String = "OpenVideo"

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
