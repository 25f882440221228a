/*
 * Carries the six string fields of a WeChat Pay request as one immutable value.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudWeChatPayRequest(
    val partnerId: String,
    val prepayId: String,
    val packageValue: String,
    val nonceStr: String,
    val timeStamp: String,
    val sign: String
)
