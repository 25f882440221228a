/*
 * Marks each non-null WeChat Pay result as consumed by its sequence number before passing its
 * error code to the view model.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import com.pelvivio.look_cam.payment.CloudPaymentCoordinator

suspend fun collectWeChatPayResults(vm: CloudBuyViewModel) {
    CloudPaymentCoordinator.weChatPayResult.collect { result ->
        if (result == null) return@collect
        CloudPaymentCoordinator.consumeWeChatPayResult(result.sequence)
        vm.onWeChatPayResult(result.errCode)
    }
}
