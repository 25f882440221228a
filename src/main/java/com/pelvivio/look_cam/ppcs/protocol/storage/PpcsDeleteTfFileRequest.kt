/*
 * Builds the DeleteTfFile command from a caller-supplied count and a list of file items, which are
 * serialized under the key "value". The command is encoded to JSON with the shared command Json
 * settings.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsDeleteTfFileRequest(
    @SerialName("count") val count: Int,
    @SerialName("value") val items: List<PpcsDeleteTfFileItemRequest>,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "DeleteTfFile"

    override fun toJsonString(): String {
        // Uses this class's generated serializer, so the output holds exactly the properties
        // marked for serialization.
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
