/*
 * One network entry; isOther defaults to false for ordinary networks.
 */
package com.pelvivio.look_cam.repository.device

data class WifiNetworkItem(
    val ssid: String,
    val signal: Int,
    /** true 表示"其他"网络项。 */
    val isOther: Boolean = false,
)
