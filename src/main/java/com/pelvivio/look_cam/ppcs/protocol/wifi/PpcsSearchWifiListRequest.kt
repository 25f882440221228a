/*
 * Describes the Wi-Fi network scan request, a JSON command named searchWiFiList with no real
 * parameters. The string form comes from the shared ppcsCommandJson encoder, and the object form
 * comes from the interface default.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.ppcs.protocol.PpcsJsonCommandRequest
import com.pelvivio.look_cam.ppcs.protocol.ppcsCommandJson
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import org.json.JSONObject

/**
 * Запрос списка Wi-Fi сетей.
 *
 * Это устройство понимает команду сканирования сетей без каких-то параметров.
 */
@Serializable
data class PpcsSearchWifiListRequest(
    val unused: Int? = null
) : PpcsJsonCommandRequest {
    /**
     * The device reads this value as the command name under the key cmd.
     */
    @SerialName("cmd")
    override val commandName: String = "searchWiFiList"

    override fun toJsonObject(): JSONObject {
        return super.toJsonObject()
    }

    override fun toJsonString(): String {
        return ppcsCommandJson.encodeToString(serializer(), this)
    }
}
