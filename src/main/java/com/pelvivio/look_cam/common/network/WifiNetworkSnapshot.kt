/*
 * Pairs a Wi‑Fi connection category with the connected network's SSID.
 */
package com.pelvivio.look_cam.common.network

data class WifiNetworkSnapshot(
    val type: WifiNetworkType,
    val ssid: String,
)
