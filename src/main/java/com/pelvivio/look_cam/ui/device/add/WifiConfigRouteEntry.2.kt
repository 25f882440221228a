/*
 * Shows the WiFi provisioning page and connects its view model to dialogs and navigation. The view
 * model lives in the route's own ViewModelStore, and its uiState decides which wait dialog, exit
 * confirmation or reconnect-timeout dialog is showing. Back presses and one-shot actions are
 * turned into navigation. Picking a network opens a password dialog, a ComposeView shown through
 * the dialog service; a SingleFlightAction keeps it to one at a time, and confirming calls
 * configureWifi. The dialog handles are MutableState holders remembered per entryToken and shared
 * between the effects and the helper functions, and they are all dismissed when the page leaves
 * composition.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Context
import android.content.res.Resources
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.DeviceListResult
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.WifiConfigRoute
import com.pelvivio.look_cam.navigation.WifiConfigRouteSource
import com.pelvivio.look_cam.repository.device.WifiConfigConnectionMode
import com.pelvivio.look_cam.repository.device.WifiNetworkItem
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.AppDialogHandle
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogRequest
import com.pelvivio.look_cam.ui.dialog.CustomContentDialogWidthPolicy
import com.pelvivio.look_cam.ui.dialog.DialogViewFactory
import com.pelvivio.look_cam.ui.dialog.WaitDialogAction
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.dialog.createAppWaitDialog

/**
 * WiFi 配网页面入口：创建路由级 ViewModel，管理等待 / 确认对话框，并处理返回与导航动作。
 */
@Composable
fun WifiConfigRouteEntry(
    route: WifiConfigRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    // handleBack needs the activity so consumeDialogBackIfNeeded can take the back press before
    // the page exits.
    val activity = rememberMainActivity()
    val appContext = LocalContext.current
    val res = LocalResources.current
    // Resolved to an ARGB Int here because showWifiConfigDialog runs outside composition and
    // passes the colour as a plain Int to CustomContentDialogRequest.
    val colorTranslucentBlack = colorResource(R.color.translucent_black).toArgb()
    val lifecycleOwner = LocalLifecycleOwner.current
    // 路由携带的连接模式透传给 ViewModel。
    val connectionMode = if (route.connectionMode == "device_ap") {
        // Only the exact string "device_ap" selects DeviceAp; every other value falls back to
        // Default.
        WifiConfigConnectionMode.DeviceAp
    } else {
        WifiConfigConnectionMode.Default
    }
    val viewModel: WifiConfigViewModel = run {
        val routeEntryToken = route.entryToken
        val factory = WifiConfigViewModel.Factory(
            route.deviceId,
            ServiceLocator.deviceRepository,
            ServiceLocator.wifiConfigRepository,
            connectionMode,
        )
        // ViewModel 存放在路由自己的 ViewModelStore 中，非空 entryToken 作为实例键。
        val routeActivity = rememberMainActivity()
        // The store is looked up again only when the activity or the entryToken changes, so
        // recompositions reuse the same route store.
        val store = remember(routeActivity, route.entryToken) {
            routeActivity.requireLookCamNavigator().state.routeViewModelStore(route)
        }
        remember(store, routeEntryToken, factory) {
            // ViewModelProvider returns the instance already held in the store under the same key,
            // so running this block again keeps the same view model; the factory only runs when
            // the store has none.
            val provider = ViewModelProvider.create(store, factory)
            // A null or blank token falls back to the default class key, so entries without a
            // token that share this store would share one view model.
            if (!routeEntryToken.isNullOrBlank()) {
                provider[routeEntryToken, WifiConfigViewModel::class]
            } else {
                provider[WifiConfigViewModel::class]
            }
        }
    }
    val pageState by viewModel.uiState.collectAsStateWithLifecycle()
    // Rebuilt only when connectedSsid or items change, so progress or countdown updates in
    // pageState do not create a new screen state.
    val screenState = remember(pageState.connectedSsid, pageState.items) {
        WifiConfigUiState(
            connectedSsid = pageState.connectedSsid,
            items = pageState.items,
        )
    }
    val isDeviceSettings = route.source == WifiConfigRouteSource.DeviceSettings
    // The countdown takes priority over progressMessage: with reconnectSecondsRemaining = 12 the
    // text is the formatted countdown for 12, even if a progress message exists. The text is null
    // only when both are null.
    val toastText = pageState.reconnectSecondsRemaining?.let { secs ->
        res.getString(R.string.dev_setting_wifi_waiting_countdown, secs)
    } ?: pageState.progressMessage?.asString(appContext)
    // One permit shared by every password dialog on this page; it is released when a dialog is
    // dismissed and when the page is disposed.
    val wifiConfigFlowSingleFlight = remember(route.entryToken) { SingleFlightAction() }
    // 配网等待中「返回首页」的二次确认对话句柄，按路由 token 隔离。
    val provisioningWaitExitConfirmationHandle = remember(route.entryToken) {
        mutableStateOf<AppDialogHandle?>(null)
    }
    // Holds the reconnect-timeout decision dialog so the pending-flag effect and onDispose can
    // close it.
    val reconnectTimeoutDecisionHandle = remember(route.entryToken) {
        mutableStateOf<AppDialogHandle?>(null)
    }
    // Holds the open password dialog so onDispose can close it; the dialog's own dismiss callback
    // clears it.
    val wifiConfigDialogHandle = remember(route.entryToken) {
        mutableStateOf<AppDialogHandle?>(null)
    }
    val waitDialogTitle = res.getString(R.string.wait)
    // Plain wait dialog with no actions, used while something is loading but no provisioning is in
    // progress.
    val waitDialogController = remember(appContext, waitDialogTitle) {
        createAppWaitDialog(waitDialogTitle)
    }
    // Provisioning variant of the wait dialog; its "return home" action asks for confirmation
    // through showProvisioningExitDialog instead of leaving at once.
    val provisioningWaitDialogController = remember(appContext, res, route.entryToken) {
        val returnLabel = res.getString(R.string.dev_setting_wifi_return_home)
        createAppWaitDialog(
            waitDialogTitle,
            WaitDialogAction(returnLabel) {
                showProvisioningExitDialog(res, provisioningWaitExitConfirmationHandle, viewModel)
            },
        )
    }
    // The system back press and the screen's own back button both go through handleBack with the
    // same arguments, so they behave the same.
    BackHandler {
        handleBack(
            activity,
            pageState,
            res,
            provisioningWaitExitConfirmationHandle,
            viewModel,
            route,
            onNavigateUp,
            navigationState,
        )
    }
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent)
    // onEnter runs once for each route entry, not on every recomposition.
    LaunchedEffect(route.entryToken) {
        viewModel.onEnter()
    }
    // Runs again whenever the text or the provisioning flag changes, so a countdown going from 5
    // to 4 calls show again with the new text. While provisioning, only the variant with the
    // return-home action is visible; otherwise only the plain one is. Blank or null text hides
    // both.
    LaunchedEffect(
        waitDialogController,
        provisioningWaitDialogController,
        toastText,
        pageState.isWifiProvisioning,
    ) {
        if (!toastText.isNullOrBlank()) {
            if (pageState.isWifiProvisioning) {
                waitDialogController.dismiss()
                provisioningWaitDialogController.show(toastText)
            } else {
                provisioningWaitDialogController.dismiss()
                waitDialogController.show(toastText)
            }
        } else {
            waitDialogController.dismiss()
            provisioningWaitDialogController.dismiss()
        }
    }
    // When a reconnect-timeout decision is pending it takes over the screen: both wait dialogs and
    // any exit confirmation are closed first, so only the decision dialog remains.
    LaunchedEffect(pageState.isReconnectTimeoutDecisionPending) {
        if (pageState.isReconnectTimeoutDecisionPending) {
            waitDialogController.dismiss()
            provisioningWaitDialogController.dismiss()
            provisioningWaitExitConfirmationHandle.value?.dismiss()
            provisioningWaitExitConfirmationHandle.value = null
            showReconnectTimeoutDecisionDialog(
                res = res,
                viewModel = viewModel,
                handleState = reconnectTimeoutDecisionHandle,
            )
        } else {
            // The decision dialog's buttons do not clear this handle; it is dismissed and cleared
            // here once the view model drops the pending flag.
            reconnectTimeoutDecisionHandle.value?.dismiss()
            reconnectTimeoutDecisionHandle.value = null
        }
    }
    // When provisioning ends, an exit confirmation left open for it no longer applies, so it is
    // closed.
    LaunchedEffect(pageState.isWifiProvisioning) {
        if (!pageState.isWifiProvisioning) {
            provisioningWaitExitConfirmationHandle.value?.dismiss()
            provisioningWaitExitConfirmationHandle.value = null
        }
    }
    // Actions are collected only while at least STARTED; success leaves by the route's successExit.
    LaunchedEffect(lifecycleOwner, viewModel.actions) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            viewModel.actions.collect { action ->
                when (action) {
                    WifiConfigRouteAction.NavigateUp -> onNavigateUp()
                    WifiConfigRouteAction.ReturnToDeviceHome -> {
                        // Reads uiState.value when the action arrives, not the pageState captured
                        // by this effect, so the check uses the latest state. A refresh is sent
                        // only when both the view model and the route ask for one.
                        if (viewModel.uiState.value.shouldRefreshStatusOnExit && route.refreshStatusOnFailedExit) {
                            notifyDeviceStatusRefresh(navigationState, route)
                        }
                        navigator.popToTopLevel(route.topLevelTab)
                    }
                    WifiConfigRouteAction.CompleteSuccess ->
                        completeWifiConfigSuccess(onNavigateUp, navigator, route, navigationState)
                }
            }
        }
    }
    // Closes every dialog this page can own and releases the permit, so no dialog stays open after
    // the page is gone and a later entry can acquire the permit again.
    DisposableEffect(
        waitDialogController,
        provisioningWaitDialogController,
        wifiConfigFlowSingleFlight,
    ) {
        onDispose {
            waitDialogController.dismiss()
            provisioningWaitDialogController.dismiss()
            wifiConfigDialogHandle.value?.dismiss()
            wifiConfigDialogHandle.value = null
            reconnectTimeoutDecisionHandle.value?.dismiss()
            reconnectTimeoutDecisionHandle.value = null
            provisioningWaitExitConfirmationHandle.value?.dismiss()
            provisioningWaitExitConfirmationHandle.value = null
            wifiConfigFlowSingleFlight.release()
        }
    }
    // Each recomposition rebuilds this lambda with the current pageState, so the same-network
    // check in openWifiConfig uses the latest connectedSsid.
    val onWifiClick = { item: WifiNetworkItem ->
        openWifiConfig(
            res = res,
            pageState = pageState,
            flowSingleFlight = wifiConfigFlowSingleFlight,
            appContext = appContext,
            colorTranslucentBlack = colorTranslucentBlack,
            viewModel = viewModel,
            sharedConfigActiveHandle = wifiConfigDialogHandle,
            item = item,
        )
    }
    // Positional arguments in order: screen state, device id, settings-source flag, back action,
    // refresh action, network click.
    WifiConfigScreen(
        screenState,
        route.deviceId,
        isDeviceSettings,
        {
            handleBack(
                activity,
                pageState,
                res,
                provisioningWaitExitConfirmationHandle,
                viewModel,
                route,
                onNavigateUp,
                navigationState,
            )
        },
        viewModel::refreshWifiList,
        onWifiClick,
    )
}

/** 通知设备列表刷新该设备的状态。 */
internal fun notifyDeviceStatusRefresh(
    state: LookCamNavigationState,
    route: WifiConfigRoute,
) {
    // Marks this device as changed in the device-list result of the route's top-level tab graph.
    DeviceListResult.notifyChanged(state.graphHandle(route.topLevelTab), route.deviceId)
}

/** 用户主动返回：需要时先通知状态刷新，再返回上一页。 */
private fun exitForUserNavigateUp(
    route: WifiConfigRoute,
    onNavigateUp: () -> Unit,
    pageState: WifiConfigPageState,
    state: LookCamNavigationState,
) {
    // Same condition as the ReturnToDeviceHome action, so a user exit and a view-model exit
    // refresh status in the same cases.
    if (pageState.shouldRefreshStatusOnExit && route.refreshStatusOnFailedExit) {
        notifyDeviceStatusRefresh(state, route)
    }
    onNavigateUp()
}

/**
 * Dismisses any earlier decision dialog before showing a new one, so repeated calls never stack
 * dialogs. "Continue waiting" calls continueWaitingForReconnect and "return home" calls
 * returnToDeviceHomeAfterReconnectTimeout; the message string is formatted with the fixed value
 * 30.
 */
private fun showReconnectTimeoutDecisionDialog(
    res: Resources,
    viewModel: WifiConfigViewModel,
    handleState: MutableState<AppDialogHandle?>,
) {
    handleState.value?.dismiss()
    handleState.value = ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            res.getString(R.string.dev_setting_wifi_reconnect_timeout_title),
            res.getString(R.string.dev_setting_wifi_reconnect_timeout_message, 30),
            res.getString(R.string.dev_setting_wifi_continue_waiting),
            res.getString(R.string.dev_setting_wifi_return_home),
            viewModel::continueWaitingForReconnect,
            viewModel::returnToDeviceHomeAfterReconnectTimeout,
            false,
        ),
    )
}

/**
 * 配网等待中请求退出时的二次确认：继续等待，或执行 [WifiConfigViewModel.returnToDeviceHomeDuringReconnect] 返回首页。
 * 对话框已在显示时不重复弹出。
 */
private fun showProvisioningExitDialog(
    res: Resources,
    handleState: MutableState<AppDialogHandle?>,
    viewModel: WifiConfigViewModel,
) {
    // Both buttons clear the handle, so a request can open the dialog again after it has been
    // answered.
    if (handleState.value?.isShowing == true) {
        return
    }
    handleState.value = ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            res.getString(R.string.dev_setting_wifi_stop_waiting_title),
            res.getString(R.string.dev_setting_wifi_stop_waiting_message),
            res.getString(R.string.dev_setting_wifi_continue_waiting),
            res.getString(R.string.dev_setting_wifi_return_home),
            { handleState.value = null },
            {
                // The handle is cleared before the view model starts the return, so nothing that
                // reacts to the return sees a stale open dialog.
                handleState.value = null
                viewModel.returnToDeviceHomeDuringReconnect()
            },
            false,
        ),
    )
}

/**
 * Checks run in order. While a timeout decision is pending, back does nothing. While provisioning,
 * back asks for exit confirmation. Otherwise an open app dialog may consume the back press, and
 * the page exits only when consumeDialogBackIfNeeded returns false.
 */
private fun handleBack(
    activity: MainActivity,
    pageState: WifiConfigPageState,
    res: Resources,
    provisioningWaitExitConfirmationHandle: MutableState<AppDialogHandle?>,
    viewModel: WifiConfigViewModel,
    route: WifiConfigRoute,
    onNavigateUp: () -> Unit,
    state: LookCamNavigationState,
) {
    when {
        pageState.isReconnectTimeoutDecisionPending -> Unit
        pageState.isWifiProvisioning -> {
            showProvisioningExitDialog(res, provisioningWaitExitConfirmationHandle, viewModel)
        }
        !consumeDialogBackIfNeeded(activity) -> exitForUserNavigateUp(route, onNavigateUp, pageState, state)
    }
}

/**
 * 弹出 WiFi 密码输入对话框；[SingleFlightAction] 保证同一时间只弹出一个。
 *
 * @param allowEditSsid 选择「其他」时为 true，允许手动输入 SSID。
 */
private fun showWifiConfigDialog(
    flowSingleFlight: SingleFlightAction,
    appContext: Context,
    colorTranslucentBlack: Int,
    res: Resources,
    viewModel: WifiConfigViewModel,
    sharedConfigActiveHandle: MutableState<AppDialogHandle?>,
    ssid: String,
    allowEditSsid: Boolean,
) {
    // If another password dialog still holds the permit, the call returns without showing
    // anything; the permit is released in the dismiss callback below or in the page's onDispose.
    if (!flowSingleFlight.tryAcquire()) return
    // The "Other" entry starts with an empty password; a known SSID is prefilled with its saved
    // password, or with an empty string when none is saved.
    val initialPassword = if (allowEditSsid) {
        ""
    } else {
        ServiceLocator.wifiConfigRepository.getSavedWifiPassword(ssid).orEmpty()
    }
    // Assigned only after showCustomContent returns, because the content lambdas are built before
    // the handle exists; a click before then does nothing because of the safe call.
    var closeDialog: (() -> Unit)? = null
    val dialogView = createDialogComposeView(appContext) {
        WifiConfigDialogContent(
            initialSsid = ssid,
            allowEditSsid = allowEditSsid,
            initialPassword = initialPassword,
            onCancelClick = { closeDialog?.invoke() },
            onConfirmClick = { nameState, passwordState ->
                val targetSsid = if (allowEditSsid) nameState.trim() else ssid
                when {
                    targetSsid.isBlank() -> {
                        ServiceLocator.toaster.show(res.getString(R.string.settings_wifi_name_required))
                    }
                    passwordState.length < 8 -> {
                        ServiceLocator.toaster.show(res.getString(R.string.settings_wifi_pwd_short))
                    }
                    else -> {
                        // After configureWifi the dialog is closed, and dismissal runs the
                        // callback that clears the handle and releases the permit.
                        viewModel.configureWifi(targetSsid, passwordState)
                        closeDialog?.invoke()
                    }
                }
            },
        )
    }
    val handle = ServiceLocator.dialogService.showCustomContent(
        CustomContentDialogRequest(
            true,
            object : DialogViewFactory { override fun create() = dialogView },
            CustomContentDialogWidthPolicy.WrapContentCompact,
            colorTranslucentBlack,
            {
                // Every way the dialog closes goes through this callback, so the permit is
                // released exactly here and another dialog can open.
                sharedConfigActiveHandle.value = null
                flowSingleFlight.release()
            },
        ),
    )
    // Sets the close action used by the Cancel and confirm lambdas above.
    closeDialog = { handle.dismiss() }
    sharedConfigActiveHandle.value = handle
}

private fun openWifiConfig(
    res: Resources,
    pageState: WifiConfigPageState,
    flowSingleFlight: SingleFlightAction,
    appContext: Context,
    colorTranslucentBlack: Int,
    viewModel: WifiConfigViewModel,
    sharedConfigActiveHandle: MutableState<AppDialogHandle?>,
    item: WifiNetworkItem,
) {
    // Both sides are trimmed before comparing, so " Home" matches a connected "Home"; the current
    // network only gets a toast and no dialog. A blank SSID never counts as the current network.
    if (!item.isOther && item.ssid.isNotBlank() && item.ssid.trim() == pageState.connectedSsid.trim()) {
        ServiceLocator.toaster.show(res.getString(R.string.dev_setting_wifi_current_badge))
        return
    }
    // "Other" opens the dialog with an empty, editable SSID, whatever its item SSID is.
    if (item.isOther) {
        showWifiConfigDialog(
            flowSingleFlight = flowSingleFlight,
            appContext = appContext,
            colorTranslucentBlack = colorTranslucentBlack,
            res = res,
            viewModel = viewModel,
            sharedConfigActiveHandle = sharedConfigActiveHandle,
            ssid = "",
            allowEditSsid = true,
        )
        return
    }
    showWifiConfigDialog(
        flowSingleFlight = flowSingleFlight,
        appContext = appContext,
        colorTranslucentBlack = colorTranslucentBlack,
        res = res,
        viewModel = viewModel,
        sharedConfigActiveHandle = sharedConfigActiveHandle,
        ssid = item.ssid,
        allowEditSsid = false,
    )
}

/** 承载对话框 Compose 内容的 View，脱离窗口时释放组合。 */
private fun createDialogComposeView(
    context: Context,
    content: @Composable () -> Unit,
): ComposeView = ComposeView(context).apply {
    // The composition is released when the dialog removes the view from its window, so closing the
    // dialog also frees its Compose content.
    setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnDetachedFromWindow)
    setContent {
        LookCamComposeTheme {
            content()
        }
    }
}

@Composable
private fun WifiConfigDialogContent(
    initialSsid: String,
    allowEditSsid: Boolean,
    initialPassword: String,
    onCancelClick: () -> Unit,
    onConfirmClick: (String, String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Saved across recreation but keyed on the inputs, so opening the dialog for a different
    // network or mode starts from the new initial values.
    var ssidState by rememberSaveable(initialSsid, allowEditSsid) { mutableStateOf(initialSsid) }
    var passwordState by rememberSaveable(initialSsid, initialPassword, allowEditSsid) {
        mutableStateOf(initialPassword)
    }
    var passwordVisible by rememberSaveable(initialSsid, allowEditSsid) {
        mutableStateOf(false)
    }
    // Editable mode shows the "Other" label as title and no subtitle; fixed mode shows the SSID as
    // title with a password subtitle.
    val titleText = if (allowEditSsid) {
        stringResource(R.string.dev_setting_wifi_other_option)
    } else {
        initialSsid
    }
    val subtitleText = if (allowEditSsid) {
        null
    } else {
        stringResource(R.string.dev_setting_wifi_pwd)
    }
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = LookCamComposeColors.surface,
        shadowElevation = 0.dp,
    ) {
        Column(
            modifier = Modifier.padding(top = 22.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = titleText,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp),
                color = LookCamComposeColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            if (subtitleText != null) {
                Text(
                    text = subtitleText,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 14.dp, end = 20.dp),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 14.sp,
                )
            }
            // The SSID field exists only in editable mode, and its Next action moves focus on to
            // the password field.
            if (allowEditSsid) {
                WifiConfigDialogTextField(
                    value = ssidState,
                    placeholder = stringResource(R.string.dev_setting_wifi_name),
                    onValueChange = { ssidState = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(start = 20.dp, top = 16.dp, end = 20.dp),
                    imeAction = ImeAction.Next,
                )
            }
            // Top padding is 12dp below the SSID field and 16dp below the subtitle, which keeps
            // the spacing even in both modes.
            WifiConfigDialogTextField(
                value = passwordState,
                placeholder = stringResource(R.string.dev_setting_wifi_pwd),
                onValueChange = { passwordState = it },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(
                        start = 20.dp,
                        top = if (allowEditSsid) 12.dp else 16.dp,
                        end = 20.dp,
                        bottom = 18.dp,
                    ),
                isPassword = true,
                passwordVisible = passwordVisible,
                onToggleVisibility = { passwordVisible = !passwordVisible },
                imeAction = ImeAction.Done,
                keyboardActions = KeyboardActions(
                    onDone = { onConfirmClick(ssidState, passwordState) },
                ),
            )
            HorizontalDivider(thickness = 1.dp, color = LookCamComposeColors.divider)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                TextButton(
                    onClick = onCancelClick,
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                ) {
                    Text(stringResource(android.R.string.cancel))
                }
                // Thin vertical separator between the two equally weighted buttons, as tall as the
                // buttons.
                Box(
                    modifier = Modifier
                        .height(56.dp)
                        .border(
                            1.dp,
                            LookCamComposeColors.divider.copy(alpha = 0.8f),
                        ),
                )
                TextButton(
                    onClick = { onConfirmClick(ssidState, passwordState) },
                    modifier = Modifier
                        .weight(1f)
                        .height(56.dp),
                ) {
                    Text(stringResource(android.R.string.ok))
                }
            }
        }
    }
}

@Composable
private fun WifiConfigDialogTextField(
    value: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    isPassword: Boolean = false,
    passwordVisible: Boolean = false,
    onToggleVisibility: (() -> Unit)? = null,
    imeAction: ImeAction = ImeAction.Done,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
) {
    // 细边框圆角输入行：左侧输入框，密码模式下右侧为显示 / 隐藏按钮。
    val textStyle = TextStyle(
        color = LookCamComposeColors.textPrimary,
        fontSize = 16.sp,
        textAlign = TextAlign.Start,
    )
    // A fixed 52dp row with a rounded border; the horizontal padding keeps the text and the toggle
    // clear of the border.
    Row(
        modifier = modifier
            .height(52.dp)
            .border(BorderStroke(1.dp, LookCamComposeColors.divider), RoundedCornerShape(12.dp))
            .padding(start = 14.dp, end = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 lets the text take the remaining width, so the visibility toggle keeps its 36dp
        // size.
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(vertical = 14.dp),
            textStyle = textStyle,
            keyboardOptions = KeyboardOptions(
                keyboardType = if (isPassword) KeyboardType.Password else KeyboardType.Text,
                imeAction = imeAction,
            ),
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = if (isPassword && !passwordVisible) {
                // Characters are masked only in password mode while visibility is off; all other
                // fields show plain text.
                PasswordVisualTransformation()
            } else {
                VisualTransformation.None
            },
            decorationBox = { innerTextField ->
                if (value.isBlank()) {
                    // Shown while the value is blank, including whitespace-only input, and drawn
                    // under the inner text field.
                    Text(
                        text = placeholder,
                        color = LookCamComposeColors.textSecondary.copy(alpha = 0.8f),
                        fontSize = 16.sp,
                    )
                }
                innerTextField()
            },
        )
        // The toggle needs both password mode and a callback; password mode without a callback
        // shows no toggle.
        if (isPassword && onToggleVisibility != null) {
            IconButton(
                onClick = onToggleVisibility,
                modifier = Modifier
                    .size(36.dp)
                    .padding(top = 8.dp, bottom = 8.dp),
            ) {
                // The icon shows the action a tap will perform: "visibility off" while the
                // password is visible, "visibility" while it is masked, with a matching
                // description.
                Icon(
                    painter = painterResource(
                        if (passwordVisible) R.drawable.ic_visibility_off else R.drawable.ic_visibility,
                    ),
                    contentDescription = stringResource(
                        if (passwordVisible) {
                            R.string.password_toggle_hide
                        } else {
                            R.string.password_toggle_show
                        },
                    ),
                    tint = LookCamComposeColors.textSecondary,
                )
            }
        }
    }
}
