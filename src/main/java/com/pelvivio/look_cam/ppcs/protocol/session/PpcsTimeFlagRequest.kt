/*
 * Models the TimeFlag command body as a serializable request with one integer status, and turns it
 * into JSON through the shared ppcsCommandJson instance.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsTimeFlagRequest(
    @SerialName("status") val status: Int
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "TimeFlag"

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
