/*
 * Immutable state of the Wi-Fi setup page: device, current SSID, network list, progress text,
 * provisioning flag and reconnect countdown. The defaults describe an idle, empty page.
 */
package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.WifiNetworkItem

data class WifiConfigPageState(
    val deviceId: String = "",
    val connectedSsid: String = "",
    val items: List<WifiNetworkItem> = emptyList(),
    val progressMessage: UiText? = null,
    val isWifiProvisioning: Boolean = false,
    val reconnectSecondsRemaining: Int? = null,
    val isReconnectTimeoutDecisionPending: Boolean = false,
    val shouldRefreshStatusOnExit: Boolean = false,
)
