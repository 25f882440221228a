/*
 * Describes the OpenLock command, which pairs a lock password (sent under the key lockpwd) with an
 * integer value, and encodes it as JSON text through ppcsCommandJson.
 */
package com.pelvivio.look_cam.ppcs.protocol.media

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class PpcsOpenLockRequest(
    @SerialName("lockpwd") val lockPassword: String,
    val value: Int,
) : PpcsJsonCommandRequest {
    @SerialName("cmd")
    override val commandName: String = "OpenLock"

    override fun toJsonObject(): JSONObject = super.toJsonObject()

    /**
     * The generated serializer writes the constructor fields first, so any cmd key comes after
     * lockpwd and value.
     */
    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
