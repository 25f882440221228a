/*
 * Models a RandControl command as a serializable value and turns it into JSON text through the
 * shared ppcsCommandJson encoder, with the command name in the cmd key.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsRandControlRequest(
    val rand1: Int,
    val rand2: Int,
    val rand3: Int,
    @SerialName("randTime") val randTimeSeconds: Int,
    @SerialName("time") val totalTimeSeconds: Int,
    val cycleMs: Int,
    val randMs: Int,
    val rectMs: Int,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "RandControl"

    /**
     * Uses this class's generated serializer, so the keys randTime and time are written in place
     * of the property names.
     */
    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
