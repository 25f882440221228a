package com.pelvivio.look_cam.ppcs.protocol.wifi

internal data class PpcsSearchWifiListResponse(
    val items: List<PpcsWifiListItemResponse>
)
