/*
 * Builds the GetDevInfo command request and turns it into JSON text through the shared
 * ppcsCommandJson instance, with its command name serialized under the key cmd.
 */
package com.pelvivio.look_cam.ppcs.protocol.deviceinfo

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsGetDevInfoRequest(
    val unused: Int? = null,
) : PpcsJsonCommandRequest {

    @SerialName("cmd")
    override val commandName: String = "GetDevInfo"

    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    /**
     * Uses this data class's generated serializer, so whether cmd and unused appear follows
     * ppcsCommandJson's settings.
     */
    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(
            serializer(),
            this,
        )
    }
}
