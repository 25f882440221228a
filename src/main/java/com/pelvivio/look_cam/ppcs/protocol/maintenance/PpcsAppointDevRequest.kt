/*
 * Describes the AppointDev request and encodes it to JSON with the shared ppcsCommandJson
 * configuration, under short wire keys.
 */
package com.pelvivio.look_cam.ppcs.protocol.maintenance

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The three time fields default to null, so the encoder settings decide whether they are written
 * or dropped.
 */
@Serializable
data class PpcsAppointDevRequest(
    val state: Int,
    @SerialName("pwd")
    val password: String,
    @SerialName("zone")
    val timezoneHours: Int? = null,
    @SerialName("zone_s")
    val timezoneSeconds: Int? = null,
    @SerialName("time")
    val timeSeconds: Long? = null,
) : PpcsJsonCommandRequest {
    /**
     * A body property with a backing field is still serialized, here under "cmd".
     */
    @SerialName("cmd")
    override val commandName: String = "AppointDev"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
