/*
 * Builds the camera's SetAlarmInfo command and turns it into JSON with the shared ppcsCommandJson
 * settings. Each constructor property maps to its lowercase device key through SerialName, and
 * twoTime and twoEnd default to null.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsSetAlarmInfoRequest(
    val time: Int,
    @SerialName("starttime") val startTime: String,
    @SerialName("endtime") val endTime: String,
    val flag: Int,
    @SerialName("twotime") val twoTime: String? = null,
    @SerialName("twoend") val twoEnd: String? = null,
    val audio: Int,
    @SerialName("putalarm") val pushAlarm: Int,
    val osd: Int,
    @SerialName("goptime") val intervalSeconds: Int,
    val sensitivity: Int,
) : PpcsJsonCommandRequest {
    // Kept out of the constructor so it is excluded from copy, equals, hashCode and toString.
    @SerialName("cmd")
    override val commandName: String = "SetAlarmInfo"

    /**
     * Because commandName, twoTime and twoEnd carry default values, "cmd" is written, and null
     * values are left out, only if ppcsCommandJson encodes defaults.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
