// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.paymentbutton

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.Button
import android.widget.FrameLayout
import com.paypal.checkout.approve.OnApprove
import com.paypal.checkout.cancel.OnCancel
import com.paypal.checkout.createorder.CreateOrder
import com.paypal.checkout.createorder.CreateOrderActions
import com.paypal.checkout.error.OnError
import com.paypal.checkout.shipping.OnShippingChange

/**
 * A plain "PayPal" button. A tap asks the app for its order, then reports that the buyer left
 * without paying (there is no PayPal checkout to pay in), so onApprove is never called.
 */
class PaymentButtonContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {
    private var createOrder: CreateOrder? = null
    private var onCancel: OnCancel? = null

    init {
        addView(
            Button(context).apply {
                text = "PayPal"
                setTextColor(Color.BLACK)
                setBackgroundColor(Color.rgb(255, 196, 57))
                setOnClickListener { pay() }
            },
            LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT),
        )
    }

    fun setup(
        createOrder: CreateOrder,
        onApprove: OnApprove,
        onShippingChange: OnShippingChange? = null,
        onCancel: OnCancel? = null,
        onError: OnError? = null,
    ) {
        this.createOrder = createOrder
        this.onCancel = onCancel
    }

    private fun pay() {
        createOrder?.create(CreateOrderActions())
        onCancel?.onCancel()
    }
}
