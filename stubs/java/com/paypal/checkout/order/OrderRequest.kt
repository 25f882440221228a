// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.order

import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.OrderIntent
import com.paypal.checkout.createorder.UserAction

class OrderRequest(val intent: OrderIntent, val appContext: AppContext, val purchaseUnitList: List<PurchaseUnit>)

class AppContext(val userAction: UserAction?) {
    class Builder {
        private var userAction: UserAction? = null
        fun userAction(value: UserAction) = apply { userAction = value }
        fun build() = AppContext(userAction)
    }
}

class PurchaseUnit(val amount: Amount?) {
    class Builder {
        private var amount: Amount? = null
        fun amount(value: Amount) = apply { amount = value }
        fun build() = PurchaseUnit(amount)
    }
}

class Amount(val currencyCode: CurrencyCode?, val value: String?) {
    class Builder {
        private var currencyCode: CurrencyCode? = null
        private var value: String? = null
        fun currencyCode(code: CurrencyCode) = apply { currencyCode = code }
        fun value(amount: String) = apply { value = amount }
        fun build() = Amount(currencyCode, value)
    }
}

/** Captures an approved order; never reached, as no order is approved here. */
interface OrderActions {
    fun capture(onComplete: OnCaptureComplete)
}

fun interface OnCaptureComplete {
    fun onCaptureComplete(result: CaptureOrderResult)
}

sealed class CaptureOrderResult {
    object Success : CaptureOrderResult()
    class Error(val message: String?) : CaptureOrderResult()
}
