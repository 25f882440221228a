/*
 * Hosts the device home screen for one route entry: it builds the DeviceViewModel from preloaded
 * devices, collects its state and events, and renders DeviceScreen with callbacks that open
 * dialogs, navigate or start preview flows. Per-entry state lives in remembered MutableState
 * holders keyed by route.entryToken and is shared by the lifecycle handlers, the DisposableEffect
 * and the screen callbacks: the feed ad binder, the network registration and the last network
 * snapshot. Network observation is registered on ON_START and released on ON_STOP or on dispose.
 * The preview, select and QR flows each run through launchSingleFlight with their own
 * SingleFlightAction. The preview lambdas call each other in a cycle, which a lateinit local
 * resolves.
 */
package com.pelvivio.look_cam.ui.device

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.colorResource
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.king.zxing.util.CodeUtils
import com.pelvivio.dialog.api.UiText
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ads.AdsPlusInitializer
import com.pelvivio.look_cam.ads.DeviceFeedAdBinder
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.base.network.NetworkAvailabilityRegistration
import com.pelvivio.look_cam.base.network.NetworkSnapshot
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.AddDeviceMenuRoute
import com.pelvivio.look_cam.navigation.DeviceDetailRoute
import com.pelvivio.look_cam.navigation.DeviceHomeRoute
import com.pelvivio.look_cam.navigation.DeviceSettingsRoute
import com.pelvivio.look_cam.navigation.LiveViewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MultiPreviewRoute
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.LegacyViewLifecycleEffect
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.dialog.ActionMenuDialogRequest
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.DialogActionItem
import com.pelvivio.look_cam.ui.dialog.DialogViewFactory
import com.pelvivio.look_cam.ui.dialog.MessageDialogRequest
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

@Composable
fun DeviceRouteEntry(
    route: DeviceHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val activity = rememberMainActivity()
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val density = LocalDensity.current
    val translucentBlackColor = colorResource(R.color.translucent_black).toArgb()
    val scope = rememberCoroutineScope()
    // Keyed on entryToken, so consumePreloadedDevices is called once per entry token instead of on
    // every recomposition; a new token calls it again.
    val initialDevicesFlow = remember(route.entryToken) {
        ServiceLocator.startupBootstrapStore.consumePreloadedDevices()
    }
    // Keyed by entryToken, so a new token yields a fresh view model that is given the flow
    // obtained just above.
    val viewModel: DeviceViewModel = rememberRouteViewModel(
        route = route,
        key = route.entryToken,
        factory = DeviceViewModel.Factory(
            repository = ServiceLocator.deviceRepository,
            lanSearchRepository = ServiceLocator.lanSearchRepository,
            sessionManager = ServiceLocator.ppcsSessionManager,
            deviceUsageStore = ServiceLocator.deviceUsageStore,
            reviewPromptTracker = ServiceLocator.reviewPromptTracker,
            logger = ServiceLocator.logger,
            preloadedDevices = initialDevicesFlow,
        ),
    )
    // The State holder is kept alongside the delegated value so that handlePreviewClick can read
    // the state current at click time rather than the value captured when the lambda was composed.
    val uiStateHolder = viewModel.uiState.collectAsStateWithLifecycle()
    val uiState by uiStateHolder
    // The graph handle for the route's top-level tab is remembered per token and also serves as
    // the key of the two graph-watching effects below.
    val affectedDeviceGraphHandle = remember(route.entryToken) {
        navigator.state.graphHandle(route.topLevelTab)
    }
    // Remembered without a key, so the same validator is kept even when entryToken changes within
    // this composition.
    val accessValidator = remember {
        DeviceAccessValidator(
            deviceRepository = ServiceLocator.deviceRepository,
            accessChecker = ServiceLocator.ppcsAccessChecker,
        )
    }
    // Each flow gets its own SingleFlightAction, and the three are handed together to
    // DeviceRouteEntryDisposable below.
    val previewAction = remember(route.entryToken) { SingleFlightAction() }
    val selectAction = remember(route.entryToken) { SingleFlightAction() }
    val qrAction = remember(route.entryToken) { SingleFlightAction() }
    // A null value means no binder has been created yet. The binder is created lazily by
    // onFeedAdBind and cleared only in the lifecycle onDispose.
    val feedAdBinderState = remember(route.entryToken) { mutableStateOf<DeviceFeedAdBinder?>(null) }
    // A non-null value means observation is active, and startObservingNetworkAvailability uses
    // that to avoid registering twice.
    val networkRegistrationState = remember(route.entryToken) { mutableStateOf<NetworkAvailabilityRegistration?>(null) }
    val observedNetworkState = remember(route.entryToken) { mutableStateOf<NetworkSnapshot?>(null) }
    // This is declared lateinit because startPreviewFlow captures it before the assignment below,
    // while attemptPreview itself captures startPreviewFlow and startSelectFlow. Reading it before
    // that assignment would throw UninitializedPropertyAccessException, but the lambdas only run
    // later from callbacks.
    lateinit var attemptPreview: (String, DeviceStatus?, Long, Boolean) -> Unit
    // The Boolean argument is forwarded as needPreview, and the prompt is handed attemptPreview so
    // it can retry the preview afterwards.
    val startPreviewFlow: (String, Boolean) -> Unit = { deviceId, bypassDefaultPasswordGate ->
        launchSingleFlight(scope, previewAction) {
            runDefaultPasswordPrompt(
                deviceId = deviceId,
                needPreview = bypassDefaultPasswordGate,
                attemptPreview = attemptPreview,
                resources = resources,
                context = context,
                navigator = navigator,
            )
        }
    }
    // Runs the password-error retry dialog for one device, guarded by selectAction and using the
    // translucent black colour as the dialog mask.
    val startSelectFlow: (String) -> Unit = { deviceId ->
        launchSingleFlight(scope, selectAction) {
            runPasswordErrorRetry(
                deviceId = deviceId,
                vm = viewModel,
                context = context,
                resources = resources,
                dialogMaskColor = translucentBlackColor,
                navigator = navigator,
                route = route,
            )
        }
    }
    // Unlike the two flows above, each call launches a fresh coroutine with no single-flight
    // guard. The two callbacks are passed wrapped in Ref.ObjectRef, with element set at
    // construction.
    attemptPreview = { deviceId, knownStatus, knownUpdatedAtMs, confirmBypass ->
        scope.launch {
            DeviceRouteEntryPreviewEntry(
                vm = viewModel,
                deviceId = deviceId,
                deviceAccessValidator = accessValidator,
                currentStatus = knownStatus,
                currentStatusUpdatedAtMs = knownUpdatedAtMs,
                skipDefaultPasswordPromptOnce = confirmBypass,
                showModifyDefaultPasswordDialog = Ref.ObjectRef<((String, Boolean) -> Unit)?>().apply { element = startPreviewFlow },
                showPasswordErrorDialog = Ref.ObjectRef<((String) -> Unit)?>().apply { element = startSelectFlow },
                context = context,
                resources = resources,
                navigator = navigator,
                route = route,
            ).run()
        }
    }
    val screenState = uiState
    // Used to disable device interaction in DeviceScreen; handlePreviewClick checks the same flag
    // again at click time.
    val previewEntryEnabled = !screenState.isPreviewEntryBlocked
    CollectUiEventsWithLifecycle(uiEvents = viewModel.uiEvent, onUiEvent = onUiEvent)
    // The keys change only with entryToken, so the per-entry actions and states are handed to
    // DeviceRouteEntryDisposable, which provides the dispose handle, once per entry.
    DisposableEffect(previewAction, selectAction, qrAction) {
        DeviceRouteEntryDisposable(
            defaultPasswordDialogAction = previewAction,
            passwordErrorDialogAction = selectAction,
            qrShareAction = qrAction,
            networkAvailabilityRegistration = networkRegistrationState,
            lastNetworkSnapshot = observedNetworkState,
            feedAdBinder = feedAdBinderState,
        )
    }
    // Observation starts on ON_START and stops on ON_STOP, and onDispose stops it again. A second
    // stop only resets both states to null.
    LegacyViewLifecycleEffect(
        onEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_START -> {
                    startObservingNetworkAvailability(
                        networkRegistrationState = networkRegistrationState,
                        observedNetworkState = observedNetworkState,
                        scope = scope,
                        lifecycleOwner = lifecycleOwner,
                        viewModel = viewModel,
                    )
                    // Runs on every ON_START, after network observation has been set up.
                    viewModel.onHomeVisible()
                }
                Lifecycle.Event.ON_STOP -> {
                    stopObservingNetworkAvailability(
                        networkRegistrationState = networkRegistrationState,
                        observedNetworkState = observedNetworkState,
                    )
                }
                else -> Unit
            }
        },
        onDispose = {
            stopObservingNetworkAvailability(
                networkRegistrationState = networkRegistrationState,
                observedNetworkState = observedNetworkState,
            )
            feedAdBinderState.value?.unbind()
            feedAdBinderState.value = null
        },
    )
    // Runs once per entry token. The feed ad is refreshed from the consent callback whether or not
    // consent failed, since an error is only logged. It is refreshed once more when the first
    // AdsPlus init event arrives; take(1) ends the collection after that event.
    LaunchedEffect(route.entryToken) {
        ServiceLocator.consentManager.gatherConsent(activity) { consentError ->
            if (consentError != null) {
                ServiceLocator.logger.w(
                    "Consent",
                    "gatherConsent failed: ${consentError.message}",
                    consentError,
                )
            }
            feedAdBinderState.value?.refreshForConsent(false)
        }
        // AdsPlus 初始化事件到达后刷新 Feed 广告
        AdsPlusInitializer.initEvents.take(1).collect {
            feedAdBinderState.value?.refreshForConsent(false)
        }
    }
    // collectLatest runs a reload each time the "affected_device_ids" value changes and cancels a
    // reload still running for an older value. An empty list is the default when the key is
    // absent.
    LaunchedEffect(affectedDeviceGraphHandle, viewModel) {
        affectedDeviceGraphHandle.getStateFlow(
            "affected_device_ids",
            ArrayList<String>(),
        ).collectLatest { pendingIds ->
            GraphAffectedDevicesReload(graphHandle = affectedDeviceGraphHandle, vm = viewModel).run()
        }
    }
    // Same pattern for "thumbnail_device_ids": each new value triggers a thumbnail refresh and
    // cancels any refresh still running.
    LaunchedEffect(affectedDeviceGraphHandle, viewModel) {
        affectedDeviceGraphHandle.getStateFlow(
            "thumbnail_device_ids",
            ArrayList<String>(),
        ).collectLatest { pendingIds ->
            GraphThumbnailRefresh(graphHandle = affectedDeviceGraphHandle, vm = viewModel).run()
        }
    }
    // onFeedAdBind creates the binder on first use and then reuses it. onFeedAdDispose only
    // unbinds and keeps the binder in state, so a later bind reuses the same instance. Retry both
    // refreshes the view model and asks the binder to display or load an ad.
    DeviceScreen(
        state = screenState,
        deviceInteractionEnabled = previewEntryEnabled,
        onNavigateMultiPreview = { navigator.navigate(MultiPreviewRoute) },
        onAddDeviceClick = { navigator.navigate(AddDeviceMenuRoute) },
        onRefresh = { viewModel.refresh() },
        onRetryClick = {
            viewModel.refresh()
            feedAdBinderState.value?.ensureDisplayedOrLoad()
        },
        onVisibleRangeChanged = viewModel::onVisibleRangeChanged,
        onDeviceClick = { ui ->
            handlePreviewClick(attemptPreview, uiStateHolder, ui)
        },
        onActionsClick = { ui ->
            showDeviceActions(
                resources = resources,
                scope = scope,
                accessValidator = accessValidator,
                context = context,
                navigator = navigator,
                viewModel = viewModel,
                density = density,
                qrAction = qrAction,
                activity = activity,
                ui = ui,
            )
        },
        onCloudClick = { ui ->
            viewModel.onCloudClick(ui.deviceId)
        },
        onTimeFlagClick = { ui ->
            viewModel.sendTimeFlag(ui.deviceId)
        },
        onFeedAdBind = { container ->
            val binder = feedAdBinderState.value ?: activity.deviceHomeFeedAdBinder().also { newBinder ->
                feedAdBinderState.value = newBinder
            }
            binder.bind(container)
        },
        onFeedAdResume = { feedAdBinderState.value?.onResume() },
        onFeedAdPause = { feedAdBinderState.value?.onPause() },
        onFeedAdDispose = { feedAdBinderState.value?.unbind() },
    )
}

/**
 * Does nothing if a registration already exists, so repeated ON_START events never register twice.
 * The current snapshot is stored before registering, which gives the first callback a previous
 * snapshot to compare against. Each callback launches its own coroutine in the composition scope.
 */
private fun startObservingNetworkAvailability(
    networkRegistrationState: MutableState<NetworkAvailabilityRegistration?>,
    observedNetworkState: MutableState<NetworkSnapshot?>,
    scope: CoroutineScope,
    lifecycleOwner: LifecycleOwner,
    viewModel: DeviceViewModel,
) {
    if (networkRegistrationState.value != null) {
        return
    }
    observedNetworkState.value = ServiceLocator.networkAvailabilityMonitor.currentSnapshot()
    networkRegistrationState.value = ServiceLocator.networkAvailabilityMonitor.register { snapshot ->
        scope.launch {
            observeNetworkAvailabilityChange(
                lifecycleOwner = lifecycleOwner,
                newSnapshot = snapshot,
                viewModel = viewModel,
                lastNetworkSnapshot = observedNetworkState,
            )
        }
    }
}

/**
 * Unregisters, then clears both states. Because the snapshot is cleared, the next start reseeds it
 * from currentSnapshot.
 */
internal fun stopObservingNetworkAvailability(
    networkRegistrationState: MutableState<NetworkAvailabilityRegistration?>,
    observedNetworkState: MutableState<NetworkSnapshot?>,
) {
    networkRegistrationState.value?.unregister()
    networkRegistrationState.value = null
    observedNetworkState.value = null
}

/**
 * With DisposeOnDetachedFromWindow, the composition is released when the dialog's view leaves the
 * window. The content is wrapped in the app theme because it is composed outside the screen's own
 * theme.
 */
internal fun createDialogComposeView(
    context: Context,
    content: @Composable () -> Unit,
): ComposeView {
    return ComposeView(context).apply {
        setViewCompositionStrategy(
            ViewCompositionStrategy.DisposeOnDetachedFromWindow,
        )
        setContent {
            LookCamComposeTheme {
                content()
            }
        }
    }
}

/**
 * The preview is recorded before navigating. The live view keeps the home route's top-level tab.
 */
internal fun openLivePreview(
    viewModel: DeviceViewModel,
    navigator: LookCamNavigator,
    route: DeviceHomeRoute,
    deviceId: String,
) {
    viewModel.recordPreviewOpened(deviceId)
    navigator.navigate(LiveViewRoute(topLevelTab = route.topLevelTab, deviceId = deviceId))
}

internal fun navigateToDeviceDetail(
    navigator: LookCamNavigator,
    deviceId: String,
) {
    navigator.navigate(DeviceDetailRoute(deviceId = deviceId))
}

internal fun navigateToDeviceSettings(
    navigator: LookCamNavigator,
    deviceId: String,
) {
    navigator.navigate(DeviceSettingsRoute(deviceId = deviceId))
}

/**
 * Returns at once when suppressPrompt is false, so this only ever stores true. On success nothing
 * is shown; on error the repository message, resolved against the context, is shown as a toast.
 */
internal suspend fun persistDefaultPasswordPromptSuppressed(
    context: Context,
    deviceId: String,
    suppressPrompt: Boolean,
) {
    if (!suppressPrompt) {
        return
    }
    when (
        val saveResult = ServiceLocator.deviceRepository.updateDefaultPasswordPromptSuppressed(
            deviceId = deviceId,
            suppressed = true,
        )
    ) {
        is AppResult.Success -> Unit
        is AppResult.Error -> ServiceLocator.toaster.show(
            message = saveResult.message.asString(context),
        )
    }
}

/**
 * Re-reads the blocked flag from State at click time. A row whose raw status is Connecting passes
 * Connecting even if resolvedStatus differs; for example, status Offline with resolvedStatus
 * Online passes Online. The last argument is always false, so the default-password bypass is never
 * confirmed from a plain click.
 */
private fun handlePreviewClick(
    attemptPreview: (String, DeviceStatus?, Long, Boolean) -> Unit,
    uiState: State<DeviceUiState>,
    ui: DeviceRowUi,
) {
    if (uiState.value.isPreviewEntryBlocked) {
        return
    }
    val previewStatus = if (ui.status == DeviceStatus.Connecting) {
        ui.status
    } else {
        ui.resolvedStatus
    }
    attemptPreview(ui.deviceId, previewStatus, ui.statusUpdatedAtMs, false)
}

/**
 * The device is deleted only from the positive button. Cancelling just dismisses the dialog.
 */
private fun showDeleteConfirmDialog(
    resources: Resources,
    viewModel: DeviceViewModel,
    ui: DeviceRowUi,
) {
    ServiceLocator.dialogService.showConfirm(
        request = ConfirmDialogRequest(
            title = resources.getString(R.string.device_delete_confirm_title),
            message = resources.getString(R.string.device_delete_confirm_message),
            positiveText = resources.getString(R.string.global_delete),
            negativeText = resources.getString(R.string.global_cancel),
            onPositive = { viewModel.deleteDevice(ui.deviceId) },
        ),
    )
}

private fun showDeleteAllConfirmDialog(
    resources: Resources,
    viewModel: DeviceViewModel,
) {
    ServiceLocator.dialogService.showConfirm(
        request = ConfirmDialogRequest(
            title = resources.getString(R.string.global_tip),
            message = resources.getString(R.string.device_delete_all_confirm),
            positiveText = resources.getString(R.string.global_delete),
            negativeText = resources.getString(R.string.global_cancel),
            onPositive = { viewModel.deleteAllDevices() },
        ),
    )
}

/**
 * The bitmap is built once when the dialog opens, encoding the raw deviceId, and the same bitmap
 * is reused each time the factory creates the view. The message is empty because the custom view
 * shows the name, ID and code. The negative button is labelled as share and launches the share
 * through qrAction.
 */
private fun showDeviceQrDialog(
    density: Density,
    resources: Resources,
    scope: CoroutineScope,
    qrAction: SingleFlightAction,
    context: Context,
    activity: MainActivity,
    ui: DeviceRowUi,
) {
    // 200 dp converted to pixels for the current density, for example 600 px at density 3.0.
    val sizePx = with(density) { 200.dp.roundToPx() }
    val bitmap = CodeUtils.createQRCode(ui.deviceId, sizePx)
    // A blank or null alias falls back to the device ID, the same rule as the action menu title.
    val qrDeviceLabel = ui.alias?.takeIf { it.isNotBlank() } ?: ui.deviceId
    val deviceIdLabel = resources.getString(R.string.device_qr_dialog_id_label)
    ServiceLocator.dialogService.showMessage(
        request = MessageDialogRequest(
            title = resources.getString(R.string.device_action_qr_code),
            message = "",
            positiveText = resources.getString(R.string.global_ok),
            negativeText = resources.getString(R.string.media_share),
            onNegativeIntercept = {
                launchSingleFlight(scope, qrAction) {
                    shareDeviceQrImage(
                        resources = resources,
                        context = context,
                        activity = activity,
                        deviceName = qrDeviceLabel,
                        item = ui,
                        deviceIdLabel = deviceIdLabel,
                    )
                }
                true
            },
            customViewFactory = object : DialogViewFactory {
                override fun create() = createDialogComposeView(context = context) {
                    DeviceQrDialogContent(
                        deviceName = qrDeviceLabel,
                        deviceId = ui.deviceId,
                        qrBitmap = bitmap,
                    )
                }
            },
        ),
    )
}

private fun handleRemoteSettingsClick(
    navigator: LookCamNavigator,
    ui: DeviceRowUi,
) {
    navigateToDeviceSettings(
        navigator = navigator,
        deviceId = ui.deviceId,
    )
}

/**
 * Edit, Delete, Reconnect and QR code are always listed, in that order. Remote settings is
 * appended last only when resolvedStatus is Online. Edit runs DeviceActionsEdit in a new coroutine
 * with the shared access validator, and Delete opens a second confirmation dialog.
 */
private fun showDeviceActions(
    resources: Resources,
    scope: CoroutineScope,
    accessValidator: DeviceAccessValidator,
    context: Context,
    navigator: LookCamNavigator,
    viewModel: DeviceViewModel,
    density: Density,
    qrAction: SingleFlightAction,
    activity: MainActivity,
    ui: DeviceRowUi,
) {
    val actionItems = mutableListOf(
        DialogActionItem(
            label = resources.getString(R.string.device_action_edit),
            onClick = {
                scope.launch {
                    DeviceActionsEdit(
                        deviceAccessValidator = accessValidator,
                        item = ui,
                        context = context,
                        navigator = navigator,
                    ).run()
                }
            },
        ),
        DialogActionItem(
            label = resources.getString(R.string.device_action_delete),
            onClick = { showDeleteConfirmDialog(resources, viewModel, ui) },
        ),
        DialogActionItem(
            label = resources.getString(R.string.device_action_reconnect),
            onClick = { viewModel.reconnectDevice(ui.deviceId) },
        ),
        DialogActionItem(
            label = resources.getString(R.string.device_action_qr_code),
            onClick = {
                showDeviceQrDialog(density, resources, scope, qrAction, context, activity, ui)
            },
        ),
    )
    if (ui.resolvedStatus == DeviceStatus.Online) {
        actionItems += DialogActionItem(
            label = resources.getString(R.string.device_action_remote_settings),
            onClick = { handleRemoteSettingsClick(navigator, ui) },
        )
    }
    ServiceLocator.dialogService.showActionMenu(
        request = ActionMenuDialogRequest(
            title = ui.alias?.takeIf { it.isNotBlank() } ?: ui.deviceId,
            items = actionItems,
            cancelText = resources.getString(R.string.global_cancel),
        ),
    )
}

/**
 * Opens the delete-all confirmation; all devices are deleted only if the positive button is
 * pressed.
 */
private fun confirmDeleteAll(
    resources: Resources,
    viewModel: DeviceViewModel,
) {
    showDeleteAllConfirmDialog(resources, viewModel)
}

/**
 * Raw text is returned as it is. Resource text is formatted from resId with the stored args spread
 * as format arguments.
 */
internal fun UiText.resolveUiText(
    resources: Resources,
): String {
    return when (this) {
        is UiText.Raw -> value
        is UiText.Res -> resources.getString(resId, *args.toTypedArray())
    }
}
