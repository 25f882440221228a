// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.shipping

/** Called when the buyer changes the shipping address; never called here. */
fun interface OnShippingChange {
    fun onShippingChanged(shippingChangeData: Any, shippingChangeActions: Any)
}
