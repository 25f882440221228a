// Stand-in for the PayPal checkout SDK (com.paypal.checkout, a payment service): called members
// only. It talks to no PayPal server and answers unpaid: no buyer ever approves.
package com.paypal.checkout.approve

import com.paypal.checkout.order.OrderActions

/** Called when the buyer approves; never called here. */
fun interface OnApprove {
    fun onApprove(approval: Approval)
}

interface Approval {
    val data: ApprovalData
    val orderActions: OrderActions
}

interface ApprovalData {
    val orderId: String?
}
