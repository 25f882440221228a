/*
 * A created order's id, with an Alipay sign string that is empty by default and an optional WeChat
 * pay request.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudOrderCreated(
    val orderId: String,
    val aliPaySignPayStr: String = "",
    val weChatPayRequest: CloudWeChatPayRequest? = null,
)
