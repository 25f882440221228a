/*
 * Sealed set of one-off cloud purchase actions: three start a payment for an order id, each
 * through a different provider, and one reports a device's successful purchase.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.repository.cloud.CloudWeChatPayRequest

sealed interface CloudBuyAction {
  data class StartAliPay(val orderId: String, val signPayInfo: String) : CloudBuyAction
  data class StartWeChatPay(val orderId: String, val request: CloudWeChatPayRequest) : CloudBuyAction
  data class StartPayPal(val orderId: String, val price: String) : CloudBuyAction
  data class PurchaseSucceeded(val deviceId: String) : CloudBuyAction
}
