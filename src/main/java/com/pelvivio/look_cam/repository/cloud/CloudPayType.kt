/*
 * Payment methods, each tied to a fixed integer code from 1 to 4.
 */
package com.pelvivio.look_cam.repository.cloud

enum class CloudPayType(
    val value: Int,
) {
    AliPay(1),
    Weixin(2),
    PayPal(3),
    Apple(4),
}
