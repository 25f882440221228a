package com.pelvivio.look_cam.repository.device

// ── Wi-Fi 配置（业务模型）─────────────────────
data class WifiConfigState(
    val connectedSsid: String,
    val items: List<WifiNetworkItem>,
)
