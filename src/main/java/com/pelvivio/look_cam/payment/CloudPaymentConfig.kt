/*
 * Chooses payment settings from the device locale and sets up the PayPal checkout SDK. A zh-CN
 * locale maps to AliPay, price type 1 and "¥"; every other locale maps to PayPal, price type 3 and
 * "$". PayPal configuration runs at most once per successful setup. An atomic flag guards it, and
 * the flag is cleared again when setup bails out early so that a later call can retry.
 */
package com.pelvivio.look_cam.payment

import android.app.Application
import android.content.Context
import com.paypal.checkout.PayPalCheckout
import com.paypal.checkout.config.CheckoutConfig
import com.paypal.checkout.config.Environment
import com.paypal.checkout.config.PaymentButtonIntent
import com.paypal.checkout.config.SettingsConfig
import com.paypal.checkout.config.UIConfig
import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.UserAction
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

object CloudPaymentConfig {
    private const val OEM_LOOKCAM = 1
    private const val OEM_LOOKCAMPRO = 2
    private const val OEM_AIBOXCAM = 3
    private const val OEM_LOOK = 4
    private const val OEM_BBC = 5
    private const val OEM_LANBIANFU = 6

    private const val PAYPAL_SANDBOX = false
    private const val PAYPAL_RETURN_HOST = "paypalpay"
    private const val LOOKCAM_WECHAT_APP_ID = "YOUR_LOOKCAM_WECHAT_APP_ID"
    private const val LOOKCAM_PAYPAL_SANDBOX = "YOUR_LOOKCAM_PAYPAL_SANDBOX_CLIENT_ID"
    private const val LOOKCAM_PAYPAL_LIVE = "YOUR_LOOKCAM_PAYPAL_LIVE_CLIENT_ID"
    private const val AIBOXCAM_WECHAT_APP_ID = "YOUR_AIBOXCAM_WECHAT_APP_ID"
    private const val AIBOXCAM_PAYPAL_SANDBOX =
        "YOUR_AIBOXCAM_PAYPAL_SANDBOX_CLIENT_ID"
    private const val AIBOXCAM_PAYPAL_LIVE =
        "YOUR_AIBOXCAM_PAYPAL_LIVE_CLIENT_ID"

    /**
     * Both parts must match. For example, zh-TW and en-CN both return false and so get PayPal and
     * "$".
     */
    fun isChinaLocale(locale: Locale = Locale.getDefault()): Boolean {
        return locale.language == "zh" &&
            locale.country == "CN"
    }

    fun defaultPayType(locale: Locale = Locale.getDefault()): CloudPayType {
        return if (isChinaLocale(locale)) CloudPayType.AliPay else CloudPayType.PayPal
    }

    /**
     * Uses the same locale test as defaultPayType and priceUnit, so the type, currency sign and
     * pay method always agree for one locale.
     */
    fun cloudPriceType(locale: Locale = Locale.getDefault()): Int {
        return if (isChinaLocale(locale)) 1 else 3
    }

    fun priceUnit(locale: Locale = Locale.getDefault()): String {
        return if (isChinaLocale(locale)) "¥" else "$"
    }

    /**
     * Returns the LOOKCAM id for every locale. BaseWXPayEntryActivity finishes without handling
     * the intent when this is blank.
     */
    fun weChatAppId(): String {
        return LOOKCAM_WECHAT_APP_ID
    }

    fun isPayPalSandboxEnvironment(): Boolean = PAYPAL_SANDBOX

    /**
     * With the default argument this follows PAYPAL_SANDBOX, which is false, so the live client id
     * is returned.
     */
    fun paypalClientId(isSandbox: Boolean = PAYPAL_SANDBOX): String {
        return if (isSandbox) LOOKCAM_PAYPAL_SANDBOX else LOOKCAM_PAYPAL_LIVE
    }

    private val didInitPayPal = AtomicBoolean(false)

    fun ensurePayPalConfigured(context: Context) {
        // compareAndSet lets exactly one caller claim setup. Concurrent and later callers return
        // immediately while the flag stays true.
        if (!didInitPayPal.compareAndSet(false, true)) return
        val clientId = paypalClientId()
        if (clientId.isBlank()) {
            // Clears the flag so a later call can try again instead of staying permanently marked
            // as done.
            didInitPayPal.set(false)
            return
        }

        // CheckoutConfig needs an Application. If the application context is some other type,
        // setup is abandoned and the flag is reset.
        val app = context.applicationContext as? Application ?: run {
            didInitPayPal.set(false)
            return
        }
        val environment = Environment.LIVE
        val currencyCode = CurrencyCode.USD
        val userAction = UserAction.PAY_NOW
        val paymentButtonIntent = PaymentButtonIntent.CAPTURE
        val settingsConfig = SettingsConfig(true, false)
        val uiConfig = UIConfig(true)
        PayPalCheckout.setConfig(
            CheckoutConfig(
                application = app,
                clientId = clientId,
                environment = environment,
                currencyCode = currencyCode,
                userAction = userAction,
                paymentButtonIntent = paymentButtonIntent,
                settingsConfig = settingsConfig,
                uiConfig = uiConfig,
                returnUrl = "com.view.ppcs://$PAYPAL_RETURN_HOST"
            )
        )
    }
}
