/*
 * Forwards an AliPay result status code to the view model unchanged.
 */
package com.pelvivio.look_cam.ui.cloud.buy

fun reportAliPayResult(vm: CloudBuyViewModel, resultStatus: Int) {
    vm.onAliPayResult(resultStatus)
}
