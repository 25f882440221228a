package com.pelvivio.look_cam.payment

/**
 * A WeChat pay error code paired with its dispatch sequence number.
 */
data class WeChatPayResult(
    val sequence: Long,
    val errCode: Int
)
