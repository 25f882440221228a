// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.config

import android.app.Application
import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.UserAction

class CheckoutConfig(
    val application: Application,
    val clientId: String,
    val environment: Environment,
    val currencyCode: CurrencyCode,
    val userAction: UserAction,
    val paymentButtonIntent: PaymentButtonIntent,
    val settingsConfig: SettingsConfig,
    val uiConfig: UIConfig,
    val returnUrl: String,
)

enum class Environment { LIVE, SANDBOX }

enum class PaymentButtonIntent { CAPTURE, AUTHORIZE }

class SettingsConfig(val loggingEnabled: Boolean, val showWebCheckout: Boolean)

class UIConfig(val showExitSurveyDialog: Boolean)
