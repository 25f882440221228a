/*
 * Runs the cloud-service purchase route. It resolves a CloudBuyViewModel from the route's
 * view-model store, keyed by the entry token when one exists, and feeds its state into
 * CloudBuyScreen. While the lifecycle is at least STARTED, it forwards view-model actions to
 * handleAction and collects WeChat Pay results. A purchase tap follows this path: an optional
 * renew-confirm alert, then the payment methods offered by uiState, then either automatic
 * selection or an action sheet, then a per-method pre-check, and finally viewModel.createOrder.
 * The single-flight guard and the open dialog handle are shared per entry, and both are cleaned up
 * on disposal.
 */
package com.pelvivio.look_cam.ui.cloud.buy

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.colorResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.pelvivio.dialog.api.DialogStyle
import com.pelvivio.dialog.api.DialogTheme
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.dialog.api.spec.DialogPresentation
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudBuyRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import com.pelvivio.look_cam.repository.cloud.CloudPayType
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import kotlinx.coroutines.flow.collectLatest

@Composable
fun CloudBuyRouteEntry(
    route: CloudBuyRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    // colorResource is composable, so the mask colour is turned into an ARGB int here and handed
    // to dialogs that are built outside composition.
    val dialogMaskColor = colorResource(R.color.translucent_black).toArgb()
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    val entryToken = route.entryToken
    val viewModelFactory = CloudBuyViewModel.Factory(
        route.deviceId,
        ServiceLocator.cloudRepository,
        ServiceLocator.cloudRefreshInvalidationStore,
    )
    // Keyed on the activity and entry token, so the navigator is asked for the store again only
    // when one of them changes. View models live in this per-route store, not in the composition.
    val routeViewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator()
            .state
            .routeViewModelStore(route)
    }
    val viewModel = remember(routeViewModelStore, entryToken, viewModelFactory) {
        val provider = ViewModelProvider.create(routeViewModelStore, viewModelFactory)
        // A non-blank entry token scopes the view model to this particular route entry
        if (!entryToken.isNullOrBlank()) {
            provider[entryToken, CloudBuyViewModel::class]
        } else {
            // With no token, the default key for the class is used, so every token-less entry in
            // the same store shares one instance.
            provider[CloudBuyViewModel::class]
        }
    }
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Both are keyed on entryToken, so a new route entry gets a fresh guard and an empty dialog
    // slot.
    val singleFlightAction = remember(entryToken) { SingleFlightAction() }
    val dialogHandleState = remember(entryToken) { mutableStateOf<AppDialogHandle?>(null) }
    CollectUiEventsWithLifecycle(
        viewModel.uiEvent,
        onUiEvent,
    )
    LaunchedEffect(context) {
        CloudPaymentConfig.ensurePayPalConfigured(context)
    }
    // repeatOnLifecycle stops collecting below STARTED and restarts on return. collectLatest
    // cancels a still-running handleAction when a newer action arrives.
    LaunchedEffect(lifecycleOwner, viewModel.action) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.action.collectLatest { cloudBuyAction ->
                handleAction(
                    resources, navigationState, route, onNavigateUp, scope, activity, viewModel, context,
                    dialogMaskColor, dialogHandleState, cloudBuyAction,
                )
            }
        }
    }
    // onStart runs on every ON_START, including returning from the background. A newly added
    // observer is also brought up to the current state, so onStart fires on first composition if
    // the lifecycle is already started.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                viewModel.onStart()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectWeChatPayResults(viewModel)
        }
    }
    // On leaving composition, the guard is released and any dialog still showing is dismissed, so
    // nothing outlives the screen.
    DisposableEffect(singleFlightAction) {
        onDispose {
            singleFlightAction.release()
            dialogHandleState.value?.dismiss()
            dialogHandleState.value = null
        }
    }
    suspend fun proceedCreateOrderFlow(shouldShowRenewConfirm: Boolean) {
        // Each pre-check shows its own toast on failure, and the early return then skips
        // createOrder. AliPay and any other type go straight to createOrder.
        fun tryCreateOrder() {
            when (uiState.payType) {
                CloudPayType.Weixin -> {
                    if (!canUseWeChatPay(resources = resources, context = context)) {
                        return
                    }
                }
                CloudPayType.PayPal -> {
                    if (!ensurePayPalReady(context = context, resources = resources, showError = true)) {
                        return
                    }
                }
                else -> Unit
            }
            viewModel.createOrder(shouldShowRenewConfirm)
        }
        // Options are built in a fixed order (AliPay, WeChat, PayPal), each paired with its label.
        // For example, if only showWeixin is true, the list has one entry and WeChat is chosen
        // without a sheet.
        val payOptions = buildList {
            if (uiState.showAliPay) {
                add(CloudPayType.AliPay to resources.getString(R.string.cloud_buy_pay_alipay))
            }
            if (uiState.showWeixin) {
                add(CloudPayType.Weixin to resources.getString(R.string.cloud_buy_pay_weixin))
            }
            if (uiState.showPayPal) {
                add(CloudPayType.PayPal to resources.getString(R.string.cloud_buy_pay_paypal))
            }
        }
        // If no method is enabled, only a generic failure toast is shown and no order is
        // attempted.
        if (payOptions.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
            return
        }
        // A single available method skips the picker
        if (payOptions.size == 1) {
            viewModel.selectPayType(payOptions.first().first)
            tryCreateOrder()
            return
        }
        // This suspends until the sheet closes. Item ids are the enum names, which is how the
        // selected id is matched back to a CloudPayType below.
        val selectionResult = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = resources.getString(R.string.cloud_buy_payment_method).asUiText()
                presentation = DialogPresentation(
                    DialogTheme.Light,
                    DialogStyle.Ios,
                )
                maskColor = dialogMaskColor
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                payOptions.forEach { (type, text) ->
                    item(type.name, text)
                }
            },
        )
        // Cancel, or any result other than an item selection, ends the flow without creating an
        // order.
        if (selectionResult is ActionSheetResult.ItemSelected) {
            val selectedType = payOptions
                .firstOrNull { it.first.name == selectionResult.itemId }
                ?.first
            // Null when the returned id matches none of the offered options, in which case nothing
            // happens.
            if (selectedType != null) {
                viewModel.selectPayType(selectedType)
                tryCreateOrder()
            }
        }
    }

    fun onCreateOrderClick() {
        // The whole tap flow, alert included, runs through the guard remembered for this entry.
        scope.launchSingleFlight(singleFlightAction) {
            // The alert is shown only when a renewal confirmation is required. Any result other
            // than Confirmed, such as cancel or dismissal, aborts the purchase. When no
            // confirmation is required, the condition short-circuits and no alert appears.
            if (
                uiState.shouldShowRenewConfirm &&
                ServiceLocator.dialogs.alert(
                    AlertSpec {
                        title = resources.getString(R.string.global_tip).asUiText()
                        message = uiState.renewConfirmMessage.asString(context).asUiText()
                        confirm("confirm", resources.getString(R.string.global_continue))
                        cancel("cancel", resources.getString(R.string.global_cancel))
                    },
                ) != AlertResult.Confirmed
            ) {
                return@launchSingleFlight
            }
            // The flag is read from uiState again after the alert and passed through to
            // createOrder.
            proceedCreateOrderFlow(
                shouldShowRenewConfirm = uiState.shouldShowRenewConfirm,
            )
        }
    }
    // Callbacks are passed by position, so their order must match CloudBuyScreen's parameter list.
    CloudBuyScreen(
        uiState,
        route.deviceId,
        onNavigateUp,
        viewModel::refresh,
        viewModel::reload,
        viewModel::selectRecordMode,
        viewModel::selectAlarmMode,
        viewModel::selectCycle,
        viewModel::selectService,
        {
            // This callback always forces the alarm mode to PicturePush, whatever the current
            // selection.
            viewModel.selectAlarmMode(CloudBuyAlarmMode.PicturePush)
        },
        viewModel::checkOrder,
        ::onCreateOrderClick,
    )
}

/**
 * Shows the paid toast and writes deviceId under "cloudServiceChangedDeviceId" into the previous
 * entry's handle. If there is no previous entry, the write is skipped but navigation up still
 * happens.
 */
internal fun finishWithPurchaseResult(
    resources: Resources,
    navigationState: LookCamNavigationState,
    route: CloudBuyRoute,
    onNavigateUp: () -> Unit,
    deviceId: String,
) {
    ServiceLocator.toaster.show(resources.getString(R.string.cloud_buy_paid))
    // Tells the previous screen which device's cloud service changed
    navigationState.previousEntryHandle(route)
        ?.set("cloudServiceChangedDeviceId", deviceId)
    onNavigateUp()
}

/**
 * The appId check comes first, so a blank appId yields the generic failure toast before any WeChat
 * API is created. Only a configured id with the WeChat app missing yields the WeChat-specific
 * toast.
 */
private fun canUseWeChatPay(
    resources: Resources,
    context: Context,
): Boolean {
    val appId = CloudPaymentConfig.weChatAppId()
    if (appId.isBlank()) {
        ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
        return false
    }
    val wxApi = WXAPIFactory.createWXAPI(context.applicationContext, appId, false)
    if (!wxApi.isWXAppInstalled) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloud_call_weixin_failed))
        return false
    }
    return true
}

/**
 * Configuration is ensured first, so the client id is read after setup. Readiness means a
 * non-blank PayPal client id. With showError false, failure returns false without a toast.
 */
internal fun ensurePayPalReady(
    context: Context,
    resources: Resources,
    showError: Boolean,
): Boolean {
    CloudPaymentConfig.ensurePayPalConfigured(context)
    val isReady = CloudPaymentConfig.paypalClientId().isNotBlank()
    if (!isReady && showError) {
        ServiceLocator.toaster.show(resources.getString(R.string.global_operation_failed))
    }
    return isReady
}
