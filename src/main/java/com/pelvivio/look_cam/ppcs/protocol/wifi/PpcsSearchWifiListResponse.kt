/*
 * Holds the scanned Wi-Fi networks as a list of parsed entries.
 */
package com.pelvivio.look_cam.ppcs.protocol.wifi

data class PpcsSearchWifiListResponse(
    val items: List<PpcsWifiListItemResponse>
)
