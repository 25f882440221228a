/*
 * Holds the fields of a "PlaybackFile" command and turns them into JSON through the shared
 * ppcsCommandJson encoder, so the data travels under the short "@SerialName" keys.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsPlaybackFileRequest(
    @SerialName("pwd")
    val password: String,
    @SerialName("userid")
    val userId: Int,
    @SerialName("state")
    val state: Int,
    @SerialName("pos")
    val position: Long,
    @SerialName("patch")
    val patch: String,
) : PpcsJsonCommandRequest {
    /**
     * Set in the class body, so every instance carries this same fixed name.
     */
    @SerialName("cmd")
    override val commandName: String = "PlaybackFile"

    override fun toJsonString(): String {
        // serializer() is this class's generated serializer, so it applies the keys above.
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
