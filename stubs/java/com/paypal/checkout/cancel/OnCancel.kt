// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.cancel

/** Called when the buyer leaves the checkout without paying. */
fun interface OnCancel {
    fun onCancel()
}
