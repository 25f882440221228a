package com.pelvivio.look_cam.ui.videos

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.MainActivity
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.VideosHomeRoute
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.compose.interop.rememberRouteViewModel
import com.pelvivio.look_cam.ui.device.DeviceAccessValidator
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationEvent
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * 视频 tab 根入口 composable，负责装配 Cloud/SD 两个 ViewModel、绑定生命周期事件、桥接导航副作用（云服务变更、下载中心打开），
 * 最终将状态与回调转交给 SdVideoScreen 渲染。
 */
@Composable
fun SdVideoRouteEntry(
    route: VideosHomeRoute,
    navigationState: LookCamNavigationState,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val activity = rememberMainActivity()
    val lifecycleOwner = LocalLifecycleOwner.current
    val coroutineScope = rememberCoroutineScope()
    val cloudRefreshInvalidationStore = remember { ServiceLocator.cloudRefreshInvalidationStore }
    // Keyed on entryToken, so a new route entry gets its own handle while recomposition of the
    // same entry keeps it.
    val entryHandle = remember(route.entryToken) {
        navigationState.entryHandle(route)
    }
    val graphHandle = remember(route.entryToken) { navigationState.graphHandle(route.topLevelTab) }
    val sharedDeviceSelectionStore = remember { ServiceLocator.sharedDeviceSelectionStore }
    val deviceAccessValidator = remember {
        DeviceAccessValidator(
            deviceRepository = ServiceLocator.deviceRepository,
            ppcsAccessChecker = ServiceLocator.ppcsAccessChecker,
        )
    }
    // The key includes entryToken, so each route entry gets its own cloud ViewModel instead of
    // sharing one across entries.
    val cloudViewModel: CloudStorageViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-cloud-${route.entryToken}",
        factory = CloudStorageViewModel.Factory(
            ownerEntryToken = "",
            topLevelTab = "videos",
            ownerTab = UiEvent.TopLevelTabOwner.VIDEOS,
            cloudRepository = ServiceLocator.cloudRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            mediaOperatePrefs = ServiceLocator.mediaOperatePrefs,
            cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
        ),
    )
    val viewModel: SdVideoViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-sd-${route.entryToken}",
        factory = SdVideoViewModel.Factory(
            deviceFileRepository = ServiceLocator.deviceFileRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            mediaRepository = ServiceLocator.mediaRepository,
            mediaOperatePrefs = ServiceLocator.mediaOperatePrefs,
            downloadCenterRepository = ServiceLocator.downloadCenterRepository,
            sdRefreshInvalidationStore = ServiceLocator.sdRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
        ),
    )
    val cloudState by cloudViewModel.uiState.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Survives configuration change and process restore per entry. Page 1 is the SD page in the
    // checks below, and any index outside VideoPageFilterChip.entries is treated as REMOTE.
    val selectedPage = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // Not saveable on purpose: it starts from the restored selectedPage, so a restore is not seen
    // as a 1 -> 0 switch.
    val previousSelectedPage = remember(route.entryToken) { mutableIntStateOf(selectedPage.intValue) }
    val singleFlightAction = remember(route.entryToken) { SingleFlightAction() }

    cloudViewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    // 系统返回：SD 编辑模式下优先退出编辑而非返回上一页
    BackHandler(enabled = selectedPage.intValue == 1 && uiState.isEditMode) {
        activity?.lookCamListActivityHost()?.let { host ->
            host.onEditModeChanged(false)
            viewModel.exitEditMode()
        }
    }

    // 编辑模式变更时同步隐藏/显示底部 TabBar
    LaunchedEffect(uiState.isEditMode) {
        // Also runs on first composition, so the bottom bar state matches isEditMode from the
        // start, not only after a change.
        if (uiState.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(UiEvent.TopLevelTabOwner.VIDEOS))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.VIDEOS))
        }
    }

    // 页面切换副作用：从 SD 切到 Cloud 时取消下载并退出编辑模式
    LaunchedEffect(selectedPage.intValue) {
        // Only the SD -> Cloud transition cleans up; 0 -> 1 does nothing here. The previous value
        // is updated after the check so the next change compares against this one.
        if (previousSelectedPage.intValue == 1 && selectedPage.intValue == 0) {
            viewModel.cancelDownload()
            viewModel.exitEditMode()
        }
        previousSelectedPage.intValue = selectedPage.intValue
    }

    // 导航通信：收到 openCloudTab 信号后切换到 Cloud tab
    LaunchedEffect(graphHandle) {
        // The flag is reset right after it is read so the same signal is handled once, even if
        // collection restarts with a new graphHandle.
        graphHandle.getStateFlow("openCloudTab", false).collectLatest { openCloudTab ->
            if (openCloudTab) {
                graphHandle["openCloudTab"] = false
                selectedPage.intValue = 0
            }
        }
    }

    // 导航通信：当绑定云服务发生变化时，刷新 CloudStorageViewModel
    LaunchedEffect(entryHandle, cloudViewModel) {
        // An empty or blank id means nothing is pending. Clearing the entry before calling
        // onCloudServiceChanged keeps one change from being applied twice.
        entryHandle.getStateFlow("cloudServiceChangedDeviceId", "")
            .collectLatest { deviceId ->
                if (deviceId.isNotBlank()) {
                    entryHandle["cloudServiceChangedDeviceId"] = ""
                    cloudViewModel.onCloudServiceChanged(deviceId = deviceId)
                }
            }
    }

    // 页面恢复时刷新 Cloud/SD 数据
    DisposableEffect(lifecycleOwner, selectedPage.intValue, cloudViewModel, viewModel) {
        // Keyed on selectedPage, so a page switch removes and re-adds this observer. Adding an
        // observer to a lifecycle already in RESUMED replays ON_RESUME, so switching pages while
        // resumed also runs these refreshes.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                cloudViewModel.refreshRoot(force = false)
                viewModel.refreshRoot(force = false, prioritizeUi = false)
                if (selectedPage.intValue == 1) {
                    // The pending external download URL is handled only while the SD page is
                    // showing.
                    viewModel.handlePendingSdDownloadExternalUrl()
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs when this entry leaves composition: the bottom bar is shown again, a held single-flight
    // slot is released and any SD download is cancelled.
    DisposableEffect(viewModel, singleFlightAction) {
        onDispose {
            onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.VIDEOS))
            singleFlightAction.release()
            viewModel.cancelDownload()
        }
    }

    // 监听云端刷新信号，分发到 CloudStorageViewModel 刷新
    LaunchedEffect(lifecycleOwner, cloudViewModel, cloudRefreshInvalidationStore) {
        // Collection stops below STARTED and restarts on the next start, so cloud refreshes run
        // only while the screen is visible.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            cloudRefreshInvalidationStore.events.collect { event ->
                when (event) {
                    RefreshInvalidationEvent.Invalidate -> {
                        cloudViewModel.resetAndRefresh(
                            deviceId = null,
                            prioritizeUi = false,
                        )
                    }

                    is RefreshInvalidationEvent.InvalidateDevice -> {
                        // A device-scoped invalidation resets the cloud list only when the
                        // ViewModel reports it targets that device. Delete events are ignored on
                        // this screen.
                        val shouldReset = cloudViewModel.matchesRefreshTarget(event.deviceId)
                        if (shouldReset) {
                            cloudViewModel.resetAndRefresh(
                                deviceId = event.deviceId,
                                prioritizeUi = false,
                            )
                        }
                    }

                    is RefreshInvalidationEvent.Delete -> Unit
                }
            }
        }
    }

    fun renderChrome(): SdVideoChromeState = SdVideoChromeState(
        selectedPage = selectedPage.intValue,
        uiState = uiState,
        cloudState = cloudState,
    )

    fun handleLeftActionClick() {
        // An index outside the enum falls back to REMOTE, which makes the left action a no-op.
        val selectedChip = VideoPageFilterChip.entries.getOrElse(selectedPage.intValue) {
            VideoPageFilterChip.REMOTE
        }
        when (selectedChip) {
            VideoPageFilterChip.REMOTE -> Unit
            VideoPageFilterChip.DEVICE -> when (uiState.mode) {
                SdPageMode.CONNECT_CONFIRM -> viewModel.dismissConnectionSheet()
                SdPageMode.BATCH_DOWNLOAD -> {
                    viewModel.cancelDownload()
                    viewModel.exitEditMode()
                }
                SdPageMode.NORMAL -> Unit
            }
        }
    }

    fun openDownloadCenter() {
        VideosViewedEvents.mediaDownloadCenterEntryClicked(source = VideoPageFilterChip.DEVICE.logValue)
        onUiEvent(UiEvent.Navigate(route = DownloadCenterRoute(topLevelTab = UiEvent.TopLevelTabOwner.VIDEOS)))
    }

    fun showDeleteSelectedConfirmDialog() {
        // The coroutine belongs to rememberCoroutineScope, so it is cancelled if this composable
        // leaves composition before deleteSelected returns.
        coroutineScope.launch {
            viewModel.deleteSelected()
        }
    }

    fun selectPage(position: Int) {
        // Selecting the current page again logs no switch event and leaves state unchanged.
        if (position != selectedPage.intValue) {
            val targetChip = VideoPageFilterChip.entries.getOrElse(position) {
                VideoPageFilterChip.REMOTE
            }
            val currentChip = VideoPageFilterChip.entries.getOrElse(selectedPage.intValue) {
                VideoPageFilterChip.REMOTE
            }
            VideosViewedEvents.mediaFilterChipSwitched(
                from = currentChip.logValue,
                to = targetChip.logValue,
            )
            selectedPage.intValue = position
        }
    }

    // Rebuilt on every recomposition from the current page, SD state and cloud state.
    val chromeState = renderChrome()

    // User swiping is turned off on the pager, so pages change only through selectPage and the
    // openCloudTab signal. offscreenPageLimit 1 keeps the neighbouring page alive.
    SdVideoScreen(
        state = chromeState,
        onLeftClick = ::handleLeftActionClick,
        onMore = ::openDownloadCenter,
        onDeleteSelected = ::showDeleteSelectedConfirmDialog,
        onPageSelected = ::selectPage,
        onPagerAttached = { pager ->
            pager.isUserInputEnabled = false
            pager.offscreenPageLimit = 1
        },
        onPagerDetached = { },
        onLifecycleEvent = { event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    CrashBreadcrumbs.recordPageLifecycle(page = VideosTab, state = Lifecycle.State.RESUMED)
                }

                Lifecycle.Event.ON_DESTROY -> {
                    CrashBreadcrumbs.recordPageLifecycle(page = VideosTab, state = Lifecycle.State.DESTROYED)
                }

                else -> Unit
            }
        },
    ) {
        SdVideoSectionWithTab(
            cloudState = cloudState,
            onDeviceTabAutoRefreshEligibilityChanged = { canAutoRefreshDeviceTab ->
                viewModel.onDeviceTabAutoRefreshEligibilityChanged(
                    canAutoRefreshDeviceTab = canAutoRefreshDeviceTab
                )
            },
            sdState = uiState,
            onCloudEnterList = {
                onUiEvent(
                    UiEvent.Navigate(
                        route = ListRoute(
                            listPrimaryId = ListPrimaryId.CLOUD_VIDEO,
                            topLevelTab = UiEvent.TopLevelTabOwner.VIDEOS,
                        ),
                    ),
                )
            },
            onCloudEnterItem = { item, selectedLabel, itemIndex ->
                VideosViewedEvents.cloudAlbumItemClicked(
                    selectedChip = selectedPage.intValue,
                    rootSelectedLabel = selectedLabel,
                    deviceId = item.deviceId,
                    deviceName = item.deviceName,
                    itemIndex = itemIndex,
                    itemCount = item.videoCount,
                )
                if (item.deviceId.isBlank()) {
                    // A blank deviceId cannot be navigated to, so a message is shown instead.
                    cloudViewModel.showSystemMessage(message = resources.getString(R.string.common_unknown_device))
                } else {
                    ListNavigator.navigateToDeviceView(
                        onUiEvent = onUiEvent,
                        listPrimaryId = ListPrimaryId.CLOUD_HOME,
                        topLevelTab = UiEvent.TopLevelTabOwner.VIDEOS,
                        deviceId = item.deviceId,
                        albumType = AlbumType.VIDEO,
                    )
                }
            },
            onRetryCloudRefresh = {
                cloudViewModel.dispatch(CloudStorageUiEvent.Retry)
            },
            onLoadMoreCloud = {
                cloudViewModel.loadMore()
            },
            onSelectCloudAccount = { accountId ->
                cloudViewModel.selectAccount(accountId = accountId)
            },
            onRetryCloudSwitch = {
                cloudViewModel.retrySelectAccount()
            },
            onExpanded = {
                val nodeId = VideosExpandAnchorScroller.anchorNodeId(selectedChip = selectedPage.intValue)
                if (nodeId.isNotBlank()) {
                    // The breadcrumb is recorded in afterLayout, after the scroll has been laid
                    // out, not when the scroll is requested.
                    VideosExpandAnchorScroller.scrollToAnchor(
                        nodeId = nodeId,
                        afterLayout = {
                            CrashBreadcrumbs.recordMediaEvent(
                                message = "视频页触发展开后滚动",
                                detail = "page=${selectedPage.intValue}, anchor=$nodeId",
                            )
                        },
                    )
                } else {
                    // A blank anchor id means there is no node to scroll to, so only a breadcrumb
                    // is recorded.
                    CrashBreadcrumbs.recordMediaEvent(
                        message = "设备卡片展开后无锚点节点",
                        detail = "page=${selectedPage.intValue}",
                    )
                }
            },
            onEnterSelection = { item ->
                val alreadyInSelection = uiState.isEditMode && uiState.selectedVisibleItemKeys.isNotEmpty()
                (context as? MainActivity)?.lookCamListActivityHost()?.onEditModeChanged(true)
                (context as? MainActivity)?.lookCamListActivityHost()?.bottomBarHost?.bottomBarVisible?.value = false
                viewModel.enterEditMode(item = item)
                if (!alreadyInSelection) {
                    // alreadyInSelection is read before enterEditMode changes state, so this event
                    // is logged only when a long press starts a selection, not when it adds to
                    // one.
                    VideosViewedEvents.mediaSelectionEntered(channel = VideosTab, action = "long_press")
                }
            },
            onToggleSelection = { item ->
                viewModel.toggleSelection(item = item)
            },
            onDownloadItem = { _, item, indexInAll, indexInFiltered ->
                if (singleFlightAction.tryRun {
                        // The result of tryRun decides whether the click event is logged, so it is
                        // logged only when the download was accepted.
                        viewModel.downloadAndPublish(
                            item = item,
                            indexInAll = indexInAll,
                            indexInFiltered = indexInFiltered,
                        )
                    }) {
                    VideosViewedEvents.mediaDownloadItemClicked(
                        selectedChip = selectedPage.intValue,
                        sourceNodeValue = uiState.selectedNodeValue,
                        dtFilterId = uiState.selectedDtFilterId.orEmpty(),
                        mediaType = item.type.logValue,
                    )
                }
            },
            onRetryList = {
                viewModel.recover()
            },
            onLoadMoreSd = {
                viewModel.loadMore()
            },
            onEnterDeviceAdd = {
                (context as? MainActivity)?.lookCamListActivityHost()?.enterQuickAddFlowFromEntry(
                    topLevelTabValue = UiEvent.TopLevelTabOwner.VIDEOS.value,
                    tabRouteValue = VideosTab.value,
                    referencePageRouteValue = null,
                )
            },
            onConfirmConnection = viewModel::confirmConnection,
            onConfirmDownload = {
                val lockScope = resolveLockScope(
                    selectedeventType = uiState.selectedNodeValue,
                    sceneProfiles = uiState.sceneAlbumProfiles,
                )
                VideosViewedEvents.fileDownloadBatchStarted(
                    sdCardId = uiState.sdCardId,
                    sourceNodeValue = uiState.selectedNodeValue,
                    dtFilterId = uiState.selectedDtFilterId.orEmpty(),
                    batchCount = uiState.selectedVisibleCount,
                    imageCount = uiState.selectedVisibleImageCount,
                    videoCount = uiState.selectedVisibleVideoCount,
                    otherCount = uiState.selectedVisibleOtherCount,
                )
                viewModel.confirmDownload(lockScope)
            },
            onTryAgain = viewModel::tryAgain,
            onDismissConnectionSheet = {
                viewModel.dismissConnectionSheet()
            },
            onClearToast = viewModel::clearToast,
            onDismissFailureSheet = viewModel::dismissFailureSheet,
            onRetryFailures = viewModel::retryFailures,
            onDisconnect = {
                deviceAccessValidator.disconnectSelectedRobot("videos")
            },
            onSelectAll = { visibleItemKeys ->
                viewModel.selectAll(visibleItemKeys = visibleItemKeys)
            },
            activeTabEquals = { VideoPageFilterChip.entries.getOrElse(selectedPage.intValue) { VideoPageFilterChip.REMOTE } == it },
        )
    }
}
