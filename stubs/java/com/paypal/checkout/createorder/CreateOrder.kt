// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.createorder

import com.paypal.checkout.order.OrderRequest

/** Asked for the order when the buyer taps the payment button. */
fun interface CreateOrder {
    fun create(createOrderActions: CreateOrderActions)
}

/** Takes the app's order request; with no PayPal server no PayPal order id comes back. */
class CreateOrderActions {
    var orderRequest: OrderRequest? = null
        private set

    fun create(order: OrderRequest, onOrderCreated: OnOrderCreated?) {
        orderRequest = order
    }
}

fun interface OnOrderCreated {
    fun onCreated(orderId: String)
}

enum class CurrencyCode { USD }

enum class OrderIntent { CAPTURE, AUTHORIZE }

enum class UserAction { CONTINUE, PAY_NOW }
