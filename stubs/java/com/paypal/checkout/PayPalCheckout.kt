// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout

import com.paypal.checkout.config.CheckoutConfig

object PayPalCheckout {
    /** The config last set; the payment buttons are usable once it is set. */
    var config: CheckoutConfig? = null
        private set

    @JvmStatic
    fun setConfig(checkoutConfig: CheckoutConfig) {
        config = checkoutConfig
    }
}
