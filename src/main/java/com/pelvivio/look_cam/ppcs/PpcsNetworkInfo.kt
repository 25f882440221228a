package com.pelvivio.look_cam.ppcs

/**
 * P2P 网络检测结果
 */
data class PpcsNetworkInfo(
    val internetReachable: Boolean,
    val hostResolved: Boolean,
    val serverHelloAck: Boolean,
    val natType: PpcsNatType,
    val myLanIp: String,
    val myWanIp: String,
    val lanPort: Int,
    val wanPort: Int,
)
