/*
 * Reads the network list from the "value" field of a searchWiFiList reply, which becomes an empty
 * list when that field is absent.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PpcsSearchWifiListPayload(
    @SerialName("value")
    val items: List<PpcsWifiListItemPayload> = emptyList(),
)
