package com.pelvivio.look_cam.ppcs.protocol.wifi

import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientIntSerializer
import com.pelvivio.look_cam.ppcs.protocol.PpcsLenientStringSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Один элемент payload внутри ответа Wi-Fi.
 *
 * Поля `ssid` и `sig` разбираются нестрогими сериализаторами.
 */
@Serializable
internal data class PpcsWifiListItemPayload(
    @Serializable(with = PpcsLenientStringSerializer::class)
    val ssid: String? = null,
    @Serializable(with = PpcsLenientIntSerializer::class)
    @SerialName("sig")
    val signal: Int? = null
)
