/*
 * Private AliPay and WeChat Pay result codes plus two helpers: priceUnit reads from
 * CloudPaymentConfig, and shortDate trims a string and keeps at most its first ten characters.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.payment.CloudPaymentConfig

// AliPay SDK result status codes
private const val ALIPAY_RESULT_CANCELED = 6001
private const val ALIPAY_RESULT_OK = 9000
private const val ALIPAY_RESULT_PAYING = 8000
private const val ALIPAY_RESULT_UNKNOWN = 6004

// WeChat Pay SDK error codes
private const val WECHAT_PAY_RESULT_CANCELED = -2
private const val WECHAT_PAY_RESULT_OK = 0

internal fun priceUnit(): String = CloudPaymentConfig.priceUnit()

internal fun shortDate(value: String): String = value.trim().take(10)
