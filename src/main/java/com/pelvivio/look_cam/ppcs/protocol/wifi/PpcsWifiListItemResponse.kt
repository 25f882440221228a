/*
 * One scanned network, where ssid and signal are non-null, unlike the nullable payload fields.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

data class PpcsWifiListItemResponse(
    val ssid: String,
    val signal: Int,
    val isOther: Boolean
)
