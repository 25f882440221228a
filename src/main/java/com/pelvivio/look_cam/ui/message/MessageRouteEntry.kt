/*
 * Builds the message tab screen for one navigation entry and ties it to the view model, the shared
 * device-filter store and the navigation graph's saved state. Per-entry objects (view model, image
 * prefetcher, single-flight guard) are keyed by route.entryToken, so a new entry token gives fresh
 * instances, and disposal effects clear the old ones. While the lifecycle is at least STARTED, the
 * screen prefetches images for the current message list and keeps the view model in sync with the
 * shared device selection. A push-refresh token stored in the graph handle starts either a device
 * switch or a plain refresh. User actions open device-filter and message-action sheets through the
 * shared dialog service and then either navigate or update the view model and the store.
 */
package com.pelvivio.look_cam.ui.message

import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LocalMediaPreviewRoute
import com.pelvivio.look_cam.navigation.LookCamNavigator
import com.pelvivio.look_cam.navigation.MessageHomeRoute
import com.pelvivio.look_cam.navigation.NavArgs
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The route, navigator and event sink come from the host; everything else is resolved here or from
 * ServiceLocator.
 */
@Composable
fun MessageRouteEntry(
    route: MessageHomeRoute,
    navigator: LookCamNavigator,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The graph handle belongs to the top-level tab's navigation graph, so values written there by
    // other screens (the push token below) can be read here.
    val graphHandle = remember(route.entryToken) { navigator.state.graphHandle(route.topLevelTab) }
    // Remembered without a key, so the same store instance is kept even when the entry token
    // changes.
    val sharedSelectionStore = remember { ServiceLocator.sharedDeviceSelectionStore }
    // Keyed by entryToken together with the single-flight guard below, so a new entry does not
    // inherit prefetch jobs or a pending dialog from the previous one.
    val imagePrefetcher = remember(route.entryToken) { MessageImagePrefetcher() }
    val singleFlightAction = remember(route.entryToken) { SingleFlightAction() }
    // The view model is also keyed by entryToken, and the factory receives the message, device,
    // preference and refresh-invalidation dependencies from ServiceLocator.
    val viewModel: MessageViewModel = rememberRouteViewModel(
        route = route,
        key = route.entryToken,
        factory =
            MessageViewModel.Factory(
                repository = ServiceLocator.messageRepository,
                deviceRepository = ServiceLocator.deviceRepository,
                operatePrefs = ServiceLocator.mediaOperatePrefs,
                messageRefreshInvalidationStore = ServiceLocator.messageRefreshInvalidationStore,
            ),
    )
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    CollectUiEventsWithLifecycle(viewModel.uiEvent, onUiEvent)
    // Because the effect key is the prefetcher itself, onDispose also runs when entryToken changes
    // and a new prefetcher replaces the old one.
    DisposableEffect(imagePrefetcher) {
        onDispose {
            // 离开页面时取消预热任务。
            imagePrefetcher.clearActive()
        }
    }
    DisposableEffect(singleFlightAction) {
        onDispose {
            // 离开页面时取消仍挂起的对话框流程。
            singleFlightAction.cancel()
        }
    }

    // A lifecycle registry brings a newly added observer up to the current state, so onStart also
    // runs right after composition if the owner is already started, and again on every later
    // return to STARTED.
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

    // repeatOnLifecycle stops the collection below STARTED and restarts it on the next start, so
    // no prefetching happens while the screen is in the background.
    LaunchedEffect(lifecycleOwner, viewModel, imagePrefetcher, context) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // collectLatest hands each newer state on at once, so the latest message list is the one
            // prefetched.
            viewModel.uiState.collectLatest { state ->
                imagePrefetcher.prefetch(
                    context = context,
                    lifecycleOwner = lifecycleOwner,
                    scope = this,
                    messages = state.messages,
                )
            }
        }
    }

    // Both collectors run side by side in the same STARTED window and are cancelled together when
    // the lifecycle drops.
    LaunchedEffect(lifecycleOwner, sharedSelectionStore, viewModel) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            launch {
                // collectLatest cancels an unfinished sync when a newer selection arrives, so only
                // the newest selection is applied and written back.
                sharedSelectionStore.selectionFlow.collectLatest { selection ->
                    syncSharedSelection(viewModel, sharedSelectionStore, selection)
                }
            }
            launch {
                sharedSelectionStore.refreshRequests.collectLatest { request ->
                    if (request.source !== SharedSelectionSource.MessageAutoResolve) {
                        viewModel.refresh()
                    }
                }
            }
        }
    }

    // The token defaults to 0L, and 0 means no pending push request.
    LaunchedEffect(graphHandle, viewModel) {
        // 监听 Push 点击写入的刷新 token。
        graphHandle.getStateFlow("messagePushRefreshToken", 0L)
            // collect, not collectLatest: the reset below emits 0, which would cancel this request
            // while it waits for the device list.
            .collect { token ->
                if (token == 0L) return@collect
                // The token is reset before handling so the same value is not handled again if
                // this effect restarts. For example, token 5 arrives, 0 is written and emitted,
                // and that 0 is then skipped by the check above.
                graphHandle["messagePushRefreshToken"] = 0L
                // A missing device id becomes an empty string, which handlePushOpenRequest treats
                // as a refresh-only request.
                handlePushOpenRequest(viewModel, graphHandle.get<String>(NavArgs.MESSAGE_PUSH_DEVICE_ID).orEmpty())
            }
    }

    MessageScreen(
        state = uiState,
        onFilterClick = {
            scope.launch {
                // The dialog runs through launchSingleFlight with the shared guard, so repeated
                // filter taps while a sheet is open do not stack sheets.
                showDeviceFilterDialog(
                    scope = scope,
                    action = singleFlightAction,
                    context = context,
                    resources = resources,
                    model = viewModel,
                    store = sharedSelectionStore,
                )
            }
        },
        onRefresh = viewModel::refresh,
        onLoadMore = viewModel::loadMore,
        onMessageClick = { item ->
            openInAppPreview(
                resources = resources,
                navigator = navigator,
                route = route,
                item = item,
            )
        },
        onMessageLongClick = { item ->
            scope.launch {
                // 长按条目时让用户选择“预览 / 浏览器”打开方式。
                showMessageActionDialog(
                    viewModel = viewModel,
                    resources = resources,
                    navigator = navigator,
                    route = route,
                    item = item,
                )
            }
        },
        onRetryClick = viewModel::refresh,
    )
}

/**
 * Push 打开请求处理：
 * 1. deviceId 非空时先校验设备是否仍为可用设备；
 * 2. 校验通过后走统一 selectDevice 切换到目标设备；
 * 3. deviceId 为空或设备不可用时刷新消息列表作为兜底。
 */
internal suspend fun handlePushOpenRequest(
    viewModel: MessageViewModel,
    rawDeviceId: String,
) {
    // Whitespace is trimmed, so " cam1 " is looked up as "cam1" and "  " falls back to a refresh.
    val targetDeviceId = rawDeviceId.trim()
    if (targetDeviceId.isBlank()) {
        viewModel.refreshForPushOpen()
        return
    }
    // The view model decides whether the pushed id still matches a usable device; null or blank
    // means it does not.
    val availableDeviceId = viewModel.findAvailablePushDeviceId(targetDeviceId)
    if (availableDeviceId.isNullOrBlank()) {
        viewModel.refreshForPushOpen()
        return
    }
    // 目标设备与当前选中设备相同时按重选处理。
    viewModel.selectDevice(
        deviceId = availableDeviceId,
        forceReloadWhenUnchanged = availableDeviceId == viewModel.uiState.value.selectedDeviceId,
    )
}

/**
 * 由 ViewModel 依据顶部共享筛选状态归一化出最终筛选结果，必要时写回共享存储。
 */
internal suspend fun syncSharedSelection(
    viewModel: MessageViewModel,
    store: SharedDeviceSelectionStore,
    selection: SharedDeviceSelection,
) {
    // The view model applies the shared selection and reports whether a normalized value should be
    // written back.
    val resolution = viewModel.applySharedSelection(selection)
    val writeBackSelection = resolution.writeBackSelection
    // Only a non-null write-back that differs from what the store already holds is written, which
    // avoids redundant store writes for an unchanged selection.
    if (writeBackSelection != null && writeBackSelection != store.currentSelection()) {
        // 归一化结果写回顶层共享状态。
        store.setSelection(
            selection = writeBackSelection,
            source = resolution.writeBackSource ?: SharedSelectionSource.MessageAutoResolve,
        )
    }
}

/**
 * 对话框展示"别名（设备号）"，并将选择结果通过顶层共享存储回写。
 */
internal suspend fun showDeviceFilterDialog(
    scope: CoroutineScope,
    action: SingleFlightAction,
    context: Context,
    resources: Resources,
    model: MessageViewModel,
    store: SharedDeviceSelectionStore,
) {
    // The returns inside this block end the single-flight body only, not the caller.
    launchSingleFlight(
        scope = scope,
        action = action,
    ) {
        // The device list is loaded again every time the sheet opens, rather than taken from the
        // view model state.
        val deviceResult = ServiceLocator.deviceRepository.loadDevices()
        val devices =
            when (deviceResult) {
                is AppResult.Success -> deviceResult.data
                is AppResult.Error -> {
                    // On a load error the user sees the error text and no sheet is shown.
                    ServiceLocator.toaster.show(deviceResult.message.asString(context))
                    return@launchSingleFlight
                }
            }
        if (devices.isEmpty()) {
            // With no devices there is nothing to choose, so a hint is shown instead of an empty
            // sheet.
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launchSingleFlight
        }

        // Labels keep the order of devices, so a selected index maps straight back to the same
        // device.
        val deviceOptions = devices.map { device ->
            formatDeviceOptionLabel(alias = device.alias, deviceId = device.deviceId)
        }
        val currentDeviceId = model.uiState.value.selectedDeviceId
        // indexOfFirst returns -1 when the current id matches no device (for example, no device
        // selected), and coerceAtLeast turns that into 0, so the first row is preselected.
        val selectedIndex = devices.indexOfFirst { device ->
            device.deviceId == currentDeviceId
        }.coerceAtLeast(0)

        val actionResult = ServiceLocator.dialogs.actionSheet(
            spec =
                ActionSheetSpec {
                    title = resources.getString(R.string.media_filter_select_device).asUiText()
                    this.selectedIndex = selectedIndex
                    cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                    // Item ids are only the index as text; the selection below is resolved by
                    // actionResult.index.
                    deviceOptions.forEachIndexed { index, label ->
                        item(
                            id = index.toString(),
                            label = label,
                        )
                    }
                },
        )

        // A cancel or any result other than an item selection leaves the view model and store
        // unchanged.
        if (actionResult !is ActionSheetResult.ItemSelected) return@launchSingleFlight
        // getOrNull returns null for an index outside the list, so a mismatched index is ignored.
        val selectedDeviceId = devices.getOrNull(actionResult.index)?.deviceId
        if (selectedDeviceId.isNullOrBlank()) return@launchSingleFlight

        applyDialogSelection(
            model = model,
            store = store,
            selectedDeviceId = selectedDeviceId,
        )
    }
}

/**
 * The view model is updated first, then the store is written with source UserMessage. A null id
 * maps to the All selection, although the dialog only passes non-blank ids.
 */
private suspend fun applyDialogSelection(
    model: MessageViewModel,
    store: SharedDeviceSelectionStore,
    selectedDeviceId: String?,
) {
    model.selectDevice(selectedDeviceId)
    store.setSelection(
        selection =
            if (selectedDeviceId != null) {
                SharedDeviceSelection.Device(selectedDeviceId)
            } else {
                SharedDeviceSelection.All
            },
        source = SharedSelectionSource.UserMessage,
    )
}

private fun openInAppPreview(
    resources: Resources,
    navigator: LookCamNavigator,
    route: MessageHomeRoute,
    item: MessageItemUi,
) {
    // Only the first file URL is previewed, and a null or whitespace-only URL counts as
    // unavailable.
    val target = item.firstFileUrl?.trim().orEmpty()
    if (target.isBlank()) {
        ServiceLocator.toaster.show(resources.getString(R.string.message_open_unavailable))
        return
    }
    // The preview route receives exactly one URL, tagged with the "message" source and titled with
    // the message's datetime.
    navigator.navigate(
        LocalMediaPreviewRoute(
            route.topLevelTab,
            0,
            mediaPreviewSource = "message",
            titleText = item.datetime,
            urlList = listOf(target),
        ),
    )
}

/**
 * Shows a two-action sheet for one message and dispatches on the chosen item id.
 */
internal suspend fun showMessageActionDialog(
    viewModel: MessageViewModel,
    resources: Resources,
    navigator: LookCamNavigator,
    route: MessageHomeRoute,
    item: MessageItemUi,
) {
    val actionResult = ServiceLocator.dialogs.actionSheet(
        spec =
            ActionSheetSpec {
                // A blank datetime gives a sheet with no title instead of an empty one.
                title = item.datetime.takeIf { it.isNotBlank() }?.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                item(
                    id = ACTION_PREVIEW,
                    label = resources.getString(R.string.message_preview_title),
                )
                item(
                    id = ACTION_OPEN_IN_BROWSER,
                    label = resources.getString(R.string.global_open_in_browser),
                )
            },
    )
    if (actionResult !is ActionSheetResult.ItemSelected) {
        return
    }
    // Item ids are compared with the constants below, so any other id does nothing.
    when (actionResult.itemId) {
        ACTION_PREVIEW -> openInAppPreview(resources, navigator, route, item)
        ACTION_OPEN_IN_BROWSER -> viewModel.openInBrowser(item)
    }
}

/**
 * These ids are shared by the sheet items and the when branches in showMessageActionDialog and
 * must match in both places.
 */
private const val ACTION_PREVIEW = "preview"

private const val ACTION_OPEN_IN_BROWSER = "open_browser"
