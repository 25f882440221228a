/*
 * Renders the cloud storage purchase page from a CloudBuyUiState and keeps no state of its own:
 * every choice goes back out through a callback, and the view model answers with a new state. The
 * top bar offers refresh, and a thin progress bar shows while a refresh, an order check or an
 * order creation runs. The body is picked in a fixed order: loading, then an error panel whose
 * retry calls onReload, then an empty placeholder, else a scrolling form of chip rows. ChoiceRow
 * turns each (label, selected, onClick) triple into one FilterChip. The PayPal dialog body embeds
 * a PaymentButtonContainer through AndroidView.
 */
package com.pelvivio.look_cam.ui.cloud.buy

// Named CloudBuyPage.kt, not CloudBuyScreen.kt: the Compose compiler would generate its own
// ComposableSingletons$CloudBuyScreenKt for that file, clashing with the object of that name here.

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.paypal.checkout.paymentbutton.PaymentButtonContainer
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.LookCamPrimaryActionButton
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource

/**
 * Cloud storage purchase page: record mode, alarm mode, storage cycle, service and picture service
 * choices, the expiry date, the order check and the create-order button.
 */
@Composable
fun CloudBuyScreen(
    uiState: CloudBuyUiState,
    deviceId: String,
    onNavigateUp: () -> Unit,
    onRefresh: () -> Unit,
    onReload: () -> Unit,
    onSelectRecordMode: (CloudBuyRecordMode) -> Unit,
    onSelectAlarmMode: (CloudBuyAlarmMode) -> Unit,
    onSelectCycle: (Int) -> Unit,
    onSelectService: (String) -> Unit,
    onPictureServiceClick: () -> Unit,
    onCheckOrder: () -> Unit,
    onCreateOrder: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        LookCamTopBar(
            title = uiState.title.asStringResource(),
            onNavigateUp = onNavigateUp,
            actions = {
                TextButton(onClick = onRefresh) { Text(stringResource(R.string.device_refresh)) }
            },
        )
        // The bar sits above whichever body the when below picks, so it can show over a loaded
        // form; for example, while an order check runs, the chips stay visible.
        if (uiState.isRefreshing || uiState.isCheckingOrder || uiState.isCreatingOrder) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
        // A single non-empty source is enough: no cycles and no services but a pictureOption still
        // shows the form. The show...Section flags are not consulted here, so the form can show
        // with all of those sections hidden.
        val hasOptions = uiState.cycleOptions.isNotEmpty() || uiState.serviceOptions.isNotEmpty() ||
            uiState.pictureOption != null
        // Order matters: isLoading beats isError, and both beat the empty check, so a loading
        // state that still holds old options shows the loading placeholder, not the form.
        when {
            uiState.isLoading -> `ComposableSingletons$CloudBuyScreenKt`.loadingPlaceholder()
            // Retry calls onReload, while the top bar calls onRefresh, so the two paths stay
            // separate for the view model.
            uiState.isError -> RefreshStatePanel(
                title = stringResource(R.string.state_error_title),
                message = uiState.errorMessage?.asStringResource(),
                actionLabel = stringResource(R.string.global_retry),
                onAction = onReload,
                illustration = `ComposableSingletons$CloudBuyScreenKt`.emptyIllustration,
            )
            !hasOptions -> `ComposableSingletons$CloudBuyScreenKt`.emptyPlaceholder()
            else -> Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(deviceId)
                // The record mode row is always shown. Each chip is selected by equality with
                // uiState.recordMode, so a recordMode that matches neither leaves both chips
                // unselected.
                ChoiceRow(
                    listOf(
                        Triple(stringResource(R.string.cloud_record_allday), uiState.recordMode == CloudBuyRecordMode.AllDay) {
                            onSelectRecordMode(CloudBuyRecordMode.AllDay)
                        },
                        Triple(stringResource(R.string.cloud_record_alarm), uiState.recordMode == CloudBuyRecordMode.Alarm) {
                            onSelectRecordMode(CloudBuyRecordMode.Alarm)
                        },
                    ),
                )
                // Its first chip reuses the cloud_record_alarm label of the record-mode Alarm chip
                // above, so two chips with the same text can be on screen together.
                if (uiState.showAlarmModeSection) {
                    ChoiceRow(
                        listOf(
                            Triple(stringResource(R.string.cloud_record_alarm), uiState.alarmMode == CloudBuyAlarmMode.AlarmRecord) {
                                onSelectAlarmMode(CloudBuyAlarmMode.AlarmRecord)
                            },
                            Triple(stringResource(R.string.cloud_record_alarm_pic), uiState.alarmMode == CloudBuyAlarmMode.PicturePush) {
                                onSelectAlarmMode(CloudBuyAlarmMode.PicturePush)
                            },
                        ),
                    )
                }
                // Selection comes from each option's own selected flag, not from a comparison made
                // here. A click sends saveDay as the key, so two options with the same saveDay
                // cannot be told apart by the callback.
                if (uiState.showCycleSection) {
                    ChoiceRow(
                        uiState.cycleOptions.map { cycle ->
                            Triple(
                                stringResource(R.string.cloud_history_cycle_day_format, cycle.saveDay),
                                cycle.selected,
                            ) { onSelectCycle(cycle.saveDay) }
                        },
                    )
                }
                // The label is the price format with the unit and price, then " / ", then the
                // month format. A click sends serviceId, not the index.
                if (uiState.showServiceSection) {
                    ChoiceRow(
                        uiState.serviceOptions.map { service ->
                            Triple(
                                stringResource(R.string.cloud_buy_option_price_format, uiState.priceUnit, service.price) +
                                    " / " + stringResource(R.string.cloud_history_service_month_format, service.monthCount),
                                service.selected,
                            ) { onSelectService(service.serviceId) }
                        },
                    )
                }
                // Shows only when an option exists and the section flag is set. The chip's
                // selection follows alarmMode == PicturePush, not a field of the option, and its
                // click carries no argument.
                uiState.pictureOption?.takeIf { uiState.showPictureServiceSection }?.let { picture ->
                    ChoiceRow(
                        listOf(
                            Triple(
                                stringResource(R.string.cloud_buy_option_price_format, uiState.priceUnit, picture.price),
                                uiState.alarmMode == CloudBuyAlarmMode.PicturePush,
                                onPictureServiceClick,
                            ),
                        ),
                    )
                }
                Text(uiState.expireDateText.asStringResource())
                // Enabled only once orderId holds a non-blank value; an empty or whitespace-only
                // id keeps the check disabled.
                TextButton(onClick = onCheckOrder, enabled = uiState.orderId.isNotBlank()) {
                    `ComposableSingletons$CloudBuyScreenKt`.checkOrderLabel(this)
                }
                // Enablement comes entirely from createButtonEnabled; the page does not look at
                // the progress flags, so the view model must turn the flag off while an order is
                // being created.
                LookCamPrimaryActionButton(
                    text = uiState.confirmText.asStringResource(),
                    enabled = uiState.createButtonEnabled,
                    onClick = onCreateOrder,
                )
            }
        }
    }
}

/** One chip per (label, selected, onClick) option. */
@Composable
private fun ChoiceRow(options: List<Triple<String, Boolean, () -> Unit>>) {
    // FlowRow wraps chips onto further lines when they overflow the width. Only horizontal spacing
    // is set, so wrapped lines have no extra vertical gap.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        options.forEach { (label, selected, onClick) ->
            FilterChip(selected = selected, onClick = onClick, label = { Text(label) })
        }
    }
}

/** Full-page loading placeholder. */
@Composable
fun CloudBuyLoading() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

/** Shown when no purchasable option was loaded. */
@Composable
fun CloudBuyEmpty() {
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.base_empty))
    }
}

/**
 * PayPal dialog body: the price and the PayPal payment buttons, which [setupPaymentButtons]
 * configures once when the button container is created.
 */
@Composable
fun CloudPayPalDialogContent(
    priceText: String,
    setupPaymentButtons: PaymentButtonContainer.() -> Unit,
) {
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(priceText)
        // The factory runs once, when the view is first created, and setupPaymentButtons runs
        // inside apply before the container is attached. With no update lambda, a later
        // recomposition with a new setupPaymentButtons does not reconfigure the buttons, although
        // priceText above does update.
        AndroidView(
            factory = { context -> PaymentButtonContainer(context).apply(setupPaymentButtons) },
            modifier = Modifier.fillMaxWidth().padding(top = 16.dp),
        )
    }
}
