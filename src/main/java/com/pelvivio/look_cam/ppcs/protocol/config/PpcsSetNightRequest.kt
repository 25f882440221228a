package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsSetNightRequest(
    val control: Int
) : PpcsJsonCommandRequest {
    // Body property: serialized as "cmd" but left out of equals, hashCode, toString and copy.
    @SerialName("cmd")
    override val commandName: String = "SetNight"

    /**
     * "cmd" has a default value, so it appears in the JSON only when ppcsCommandJson encodes
     * default values.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
