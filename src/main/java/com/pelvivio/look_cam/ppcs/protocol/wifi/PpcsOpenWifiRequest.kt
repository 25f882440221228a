/*
 * Holds the network name, password and state for the OpenWifi command and encodes them as JSON
 * under the device's field names sid, wifiPwd and cmd.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsOpenWifiRequest(
    @SerialName("sid")
    val ssid: String,
    @SerialName("wifiPwd")
    val wifiPassword: String,
    val state: Int = 1,
) : PpcsJsonCommandRequest {

    @SerialName("cmd")
    override val commandName: String = "OpenWifi"

    override fun toJsonString(): String {
        // Uses this class's generated serializer with the shared ppcsCommandJson settings.
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
