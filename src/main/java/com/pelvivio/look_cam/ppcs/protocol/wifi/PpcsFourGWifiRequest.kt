/*
 * Builds the "4GWifi" command: holds network name, Wi-Fi password, a separate password and a state
 * (default 0), and encodes them as JSON through the shared ppcsCommandJson configuration.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PpcsFourGWifiRequest(
    @SerialName("sid")
    val ssid: String,
    @SerialName("wifiPwd")
    val wifiPassword: String,
    @SerialName("pwd")
    val password: String,
    @SerialName("state")
    val state: Int = 0,
) : PpcsJsonCommandRequest {
    /**
     * Set in the class body, not the constructor, so every instance carries the same command name
     * and callers cannot change it.
     */
    @SerialName("cmd")
    override val commandName: String = "4GWifi"

    override fun toJsonString(): String = ppcsCommandJson.encodeToString(serializer(), this)
}
