/*
 * Takes each buy-page action from the view model's action flow and either finishes with a purchase
 * result or starts an AliPay, WeChat Pay or PayPal payment, reporting each outcome back through
 * the view model's callbacks. Actions are handled one at a time on the collecting coroutine,
 * because handleAction does not suspend. AliPay work continues in the given scope after the
 * handler returns. PayPal keeps its dialog handle in payPalDialogState, so a newer dialog or a
 * disposal can dismiss it. A local flag makes each dialog report at most one outcome.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableState
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.alipay.sdk.app.PayTask
import com.paypal.checkout.approve.OnApprove
import com.paypal.checkout.cancel.OnCancel
import com.paypal.checkout.createorder.CreateOrder
import com.paypal.checkout.createorder.CurrencyCode
import com.paypal.checkout.createorder.OrderIntent
import com.paypal.checkout.createorder.UserAction
import com.paypal.checkout.error.OnError
import com.paypal.checkout.order.Amount
import com.paypal.checkout.order.AppContext
import com.paypal.checkout.order.CaptureOrderResult
import com.paypal.checkout.order.OnCaptureComplete
import com.paypal.checkout.order.OrderRequest
import com.paypal.checkout.order.PurchaseUnit
import com.paypal.checkout.shipping.OnShippingChange
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogWidthPolicy
import com.pelvivio.look_cam.ui.dialog.DialogViewFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.navigation.CloudBuyRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.CoroutineScope

/**
 * Suspends for as long as the action flow is collected, so it ends only when that flow completes
 * or the calling coroutine is cancelled.
 */
suspend fun collectCloudBuyActions(
    vm: CloudBuyViewModel,
    resources: Resources,
    navigationState: LookCamNavigationState,
    route: CloudBuyRoute,
    onNavigateUp: () -> Unit,
    scope: CoroutineScope,
    activity: MainActivity?,
    context: Context?,
    dialogMaskColor: Int,
    payPalDialogState: MutableState<AppDialogHandle?>,
) {
    vm.action.collect { action ->
        handleAction(
            resources,
            navigationState,
            route,
            onNavigateUp,
            scope,
            activity,
            vm,
            context,
            dialogMaskColor,
            payPalDialogState,
            action,
        )
    }
}

/**
 * Runs one action of the buy page: the purchase result, or the start of an AliPay, WeChat Pay or
 * PayPal payment. Without a context no WeChat or PayPal payment can start, and each is reported
 * to the view model as failed.
 */
internal fun handleAction(
    resources: Resources,
    navigationState: LookCamNavigationState,
    route: CloudBuyRoute,
    onNavigateUp: () -> Unit,
    scope: CoroutineScope,
    activity: MainActivity?,
    vm: CloudBuyViewModel,
    context: Context?,
    dialogMaskColor: Int,
    payPalDialogState: MutableState<AppDialogHandle?>,
    action: CloudBuyAction,
) {
    when (action) {
        is CloudBuyAction.PurchaseSucceeded -> {
            // Only the device id comes from the action; navigation details come from the caller's
            // arguments.
            finishWithPurchaseResult(
                resources = resources,
                navigationState = navigationState,
                route = route,
                onNavigateUp = onNavigateUp,
                deviceId = action.deviceId,
            )
        }
        is CloudBuyAction.StartAliPay -> {
            // Runs in the given scope rather than in the collector, so
            // collectLatest moving on to a newer action does not cancel a payment
            // already in progress. payV2 blocks, so it runs on IO.
            scope.launch(Dispatchers.IO) {
                // Any exception, a missing "resultStatus" entry or a non-numeric one yields
                // Int.MIN_VALUE, so the view model always receives a status. For example, a result
                // map holding "abc" gives toIntOrNull() null, which becomes Int.MIN_VALUE.
                val resultStatus = runCatching {
                    PayTask(activity)
                        .payV2(action.signPayInfo, true)["resultStatus"]
                        ?.toIntOrNull() ?: Int.MIN_VALUE
                }.getOrDefault(Int.MIN_VALUE)
                // Switches back to Main before reporting, so the view model is updated on the main
                // thread and not on the IO thread that ran payV2.
                withContext(Dispatchers.Main) {
                    vm.onAliPayResult(resultStatus)
                }
            }
        }
        is CloudBuyAction.StartWeChatPay -> {
            // A blank configured app id or a missing context is reported as a request that was not
            // dispatched, and no WeChat API object is created.
            val appId = CloudPaymentConfig.weChatAppId()
            if (appId.isBlank() || context == null) {
                vm.onWeChatPayRequestDispatched(false)
            } else {
                val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, appId, false)
                // If WeChat is not installed, the handler reports failure before registering the
                // app or building a request.
                if (!wxApi.isWXAppInstalled) {
                    vm.onWeChatPayRequestDispatched(false)
                } else {
                    // Registration comes before sendReq on the same API object.
                    wxApi.registerApp(appId)
                    // Every field except appId is copied from the request carried by the action;
                    // appId comes from CloudPaymentConfig.
                    val payReq = PayReq().apply {
                        this.appId = appId
                        partnerId = action.request.partnerId
                        prepayId = action.request.prepayId
                        packageValue = action.request.packageValue
                        nonceStr = action.request.nonceStr
                        timeStamp = action.request.timeStamp
                        sign = action.request.sign
                    }
                    // sendReq's boolean only says whether the request was handed over, and a
                    // thrown exception counts as false. The payment's actual outcome arrives later
                    // through collectWeChatPayResults.
                    val accepted = runCatching { wxApi.sendReq(payReq) }
                        .getOrDefault(false)
                    vm.onWeChatPayRequestDispatched(accepted)
                }
            }
        }
        is CloudBuyAction.StartPayPal -> {
            // ensurePayPalReady is called with showError = false. When it fails, or there is no
            // context, onPayPalError(null) is the only report and no dialog is shown.
            if (context == null || !ensurePayPalReady(context = context, resources = resources, showError = false)) {
                vm.onPayPalError(null)
                return
            }
            // Dismisses a dialog left open by an earlier StartPayPal, so at most one PayPal dialog
            // is tracked in the shared state.
            payPalDialogState.value?.dismiss()
            // The handle is set only after showCustomContent returns. A callback that fires before
            // then skips the dismiss call through the null-safe access.
            var dialogHandle: AppDialogHandle? = null
            // Guards against reporting more than one outcome for the same dialog
            var hasFinished = false
            // Combines the configured price unit with the action's price string into the text
            // shown in the dialog.
            val priceText = resources.getString(
                R.string.cloud_buy_option_price_format,
                CloudPaymentConfig.priceUnit(),
                action.price,
            )
            val composeView = ComposeView(context).apply {
                // The composition is disposed when the dialog's view leaves the window, so it does
                // not outlive the dialog.
                setViewCompositionStrategy(
                    ViewCompositionStrategy.DisposeOnDetachedFromWindow,
                )
                setContent {
                    LookCamComposeTheme {
                        CloudPayPalDialogContent(
                            priceText,
                            {
                                // Sets up a single-unit capture order for action.price in USD with
                                // the pay-now user action, plus callbacks for approval,
                                // cancellation and errors. Shipping changes are ignored.
                                setup(
                                    CreateOrder { createOrderActions ->
                                        createOrderActions.create(
                                            OrderRequest(
                                                OrderIntent.CAPTURE,
                                                AppContext.Builder()
                                                    .userAction(UserAction.PAY_NOW)
                                                    .build(),
                                                listOf(
                                                    PurchaseUnit.Builder()
                                                        .amount(
                                                            Amount.Builder()
                                                                .currencyCode(CurrencyCode.USD)
                                                                .value(action.price)
                                                                .build(),
                                                        )
                                                        .build(),
                                                ),
                                            ),
                                            null,
                                        )
                                    },
                                    OnApprove { approval ->
                                        if (!hasFinished) {
                                            // The flag is set before dismissing. If dismissing
                                            // runs the dialog's dismiss callback, that callback
                                            // finds the flag set and reports no cancellation.
                                            hasFinished = true
                                            dialogHandle?.dismiss()
                                            payPalDialogState.value = null
                                            // Capture starts after the dialog is closed. On
                                            // success the order id is sent for confirmation, and
                                            // an empty string is sent if the id is null. On a
                                            // capture error, the error message is reported.
                                            approval.orderActions.capture(
                                                OnCaptureComplete { result ->
                                                    when (result) {
                                                        is CaptureOrderResult.Success -> {
                                                            vm.confirmPayPalOrder(
                                                                approval.data.orderId.orEmpty(),
                                                            )
                                                        }
                                                        is CaptureOrderResult.Error -> {
                                                            vm.onPayPalError(result.message)
                                                        }
                                                    }
                                                },
                                            )
                                        }
                                    },
                                    OnShippingChange { _, _ -> },
                                    OnCancel {
                                        // Runs only when no other outcome has been reported yet.
                                        // It closes the dialog and reports the payment as
                                        // cancelled.
                                        if (!hasFinished) {
                                            hasFinished = true
                                            dialogHandle?.dismiss()
                                            payPalDialogState.value = null
                                            vm.onPayPalCancelled()
                                        }
                                    },
                                    OnError { errorInfo ->
                                        if (!hasFinished) {
                                            // Runs only when no other outcome has been reported
                                            // yet. It closes the dialog and reports the PayPal
                                            // error reason.
                                            hasFinished = true
                                            dialogHandle?.dismiss()
                                            payPalDialogState.value = null
                                            vm.onPayPalError(errorInfo.reason)
                                        }
                                    },
                                )
                            },
                        )
                    }
                }
            }
            // The view factory returns the ComposeView built above instead of creating a new one.
            // The two trailing callbacks report a cancellation only if approve, cancel or error
            // has not already reported an outcome.
            dialogHandle = ServiceLocator.dialogService.showCustomContent(
                CustomContentDialogRequest(
                    true,
                    object : DialogViewFactory {
                        override fun create() = composeView
                    },
                    CustomContentDialogWidthPolicy.WrapContentMedium,
                    dialogMaskColor,
                    {
                        // Any other way the dialog closes counts as a cancellation. The shared
                        // state is cleared in every case, including after an approval,
                        // cancellation or error.
                        if (!hasFinished) {
                            hasFinished = true
                            vm.onPayPalCancelled()
                        }
                        payPalDialogState.value = null
                    },
                    {
                        // Applies the same first-outcome-only cancel rule and then returns false.
                        if (!hasFinished) {
                            hasFinished = true
                            vm.onPayPalCancelled()
                        }
                        false
                    },
                ),
            )
            // Stored so that a later StartPayPal or SingleFlightDialogDisposable can dismiss this
            // dialog.
            payPalDialogState.value = dialogHandle
        }
    }
}
