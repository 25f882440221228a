/*
 * Builds the JSON body of a SetLedInfo command from the constructor fields, adds the fixed command
 * name under "cmd", and encodes it with the shared ppcsCommandJson settings.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys follow the SerialName values, so startTime is written as "starttime".
 */
@Serializable
data class PpcsSetLedInfoRequest(
    val control: Int,
    @SerialName("starttime") val startTime: String,
    @SerialName("endtime") val endTime: String,
    val flag: Int,
    @SerialName("twotime") val twoTime: String? = null,
    @SerialName("twoend") val twoEnd: String? = null
) : PpcsJsonCommandRequest {
    // Body property: serialized as "cmd" but left out of equals, hashCode, toString and copy.
    @SerialName("cmd")
    override val commandName: String = "SetLedInfo"

    /**
     * Because "cmd" and the null twoTime and twoEnd are defaults, they appear only if
     * ppcsCommandJson encodes defaults.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
