/*
 * Builds the JSON text of a DownloadFile command with the shared ppcsCommandJson settings, and
 * SerialName sets the wire keys.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsDownloadFileRequest(
    @SerialName("pwd") val password: String,
    @SerialName("userid") val userId: Int? = null,
    val patch: String? = null,
    @SerialName("pos") val position: Long? = null,
    val state: Int,
) : PpcsJsonCommandRequest {

    /**
     * Because this value and the null defaults are defaults, kotlinx.serialization omits them
     * unless ppcsCommandJson has encodeDefaults enabled.
     */
    @SerialName("cmd")
    override val commandName: String = "DownloadFile"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
