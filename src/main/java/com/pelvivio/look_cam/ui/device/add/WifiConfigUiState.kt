package com.pelvivio.look_cam.ui.device.add

import com.pelvivio.look_cam.repository.device.WifiNetworkItem

/**
 * WiFi 配置页 UI 状态。
 */
data class WifiConfigUiState(
    val connectedSsid: String = "",
    val items: List<WifiNetworkItem> = emptyList(),
)
