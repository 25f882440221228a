/*
 * Shared composable lambdas for the cloud purchase screen: loading and empty placeholders, the
 * check-order button label, empty box content for a refresh panel, and a preview that renders the
 * whole screen from sample state. Each property is built once when the object initialises, so
 * every caller reuses the same lambda instance instead of allocating a new one on each
 * recomposition.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudPayType

/**
 * Non-receiver lambdas are wrapped in composableLambdaInstance with an integer key and false as
 * the second argument. Receiver lambdas are left plain for the reason given below.
 */
@Suppress("UnusedReceiverParameter", "ktlint:standard:class-naming")
object `ComposableSingletons$CloudBuyScreenKt` {
    /** 加载中占位。 */
    internal val loadingPlaceholder: @Composable () -> Unit =
        composableLambdaInstance(
            -289800045,
            false,
            @Composable {
                // The call takes no arguments and captures nothing, which is why one shared
                // instance can serve every place that shows the loading state.
                CloudBuyLoading()
            },
        ) as @Composable () -> Unit

    /** 空列表占位。 */
    internal val emptyPlaceholder: @Composable () -> Unit =
        composableLambdaInstance(
            1348734741,
            false,
            @Composable {
                // Like the loading placeholder, it captures no state, so sharing it across screens
                // cannot leak data between them.
                CloudBuyEmpty()
            },
        ) as @Composable () -> Unit

    /** 「查看订单」按钮文字。 */
    // Receiver lambdas stay plain: wrapped in composableLambdaInstance, the inner lambda (already a
    // ComposableLambda, arity 2) fails the outer one's cast to the receiver's arity when run.
    internal val checkOrderLabel: @Composable RowScope.() -> Unit = {
                Text(
                    text = stringResource(R.string.cloud_buy_check_order),
                    fontSize = 14.sp,
                )
    }

    /** RefreshStatePanel 的空内容。 */
    internal val emptyIllustration: @Composable BoxScope.() -> Unit = {}

    /** 预览内容。 */
    internal val screenPreview: @Composable () -> Unit =
        composableLambdaInstance(
            259994281,
            false,
            @Composable {
                // Arguments are positional, so reordering CloudBuyScreen's parameters breaks this
                // call or silently swaps callbacks. The sample state stays self-consistent:
                // selectedServiceId "1" matches the only service flagged true, and the 7-day cycle
                // is the only one selected. Every callback is a no-op, so taps in the preview
                // change nothing.
                CloudBuyScreen(
                    CloudBuyUiState(
                        deviceId = "CAM-001",
                        isLoading = false,
                        recordMode = CloudBuyRecordMode.Alarm,
                        showAlarmModeSection = true,
                        showCycleSection = true,
                        cycleOptions = listOf(
                            CloudBuyCycleUi(7, selected = true),
                            CloudBuyCycleUi(15, selected = false),
                            CloudBuyCycleUi(30, selected = false),
                        ),
                        showServiceSection = true,
                        serviceOptions = listOf(
                            CloudBuyServiceUi("1", 1, "6.99", "2026-06-08", true),
                            CloudBuyServiceUi("2", 6, "29.99", "2026-11-08", false),
                            CloudBuyServiceUi("3", 12, "49.99", "2027-05-08", false),
                        ),
                        selectedServiceId = "1",
                        expireDateText = UiText.Dynamic("2026-05-08"),
                        payType = CloudPayType.PayPal,
                        isCreatingOrder = false,
                        createButtonEnabled = true,
                    ),
                    "",
                    {},
                    {},
                    {},
                    { _: CloudBuyRecordMode -> },
                    { _: CloudBuyAlarmMode -> },
                    { _: Int -> },
                    { _: String -> },
                    {},
                    {},
                    {},
                )
            },
        ) as @Composable () -> Unit
}
