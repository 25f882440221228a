/*
 * Hosts the videos tab as two pages, with page 0 for cloud storage and page 1 for the SD card, and
 * builds one view model for each page per navigation entry. Both models' UI events go to the
 * caller's onUiEvent. The selected page is held in one MutableIntState, and that state drives the
 * back handler, the page-change effects, the chrome flags and the content branch. Navigation
 * handle flows, lifecycle resumes and cloud invalidations all feed refresh calls into the models.
 * The top-level helpers run the confirm dialogs, the device and region pickers, and the shared
 * device-selection sync. That sync resolves a selection, validates access, applies the result to
 * the SD model and writes a corrected selection back to the shared store.
 */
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
import com.pelvivio.look_cam.stability.CrashBreadcrumbs
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import android.content.Context
import android.content.res.Resources
import androidx.compose.runtime.MutableIntState
import com.pelvivio.dialog.api.actionSheet
import com.pelvivio.dialog.api.alert
import com.pelvivio.dialog.api.asUiText
import com.pelvivio.dialog.api.result.ActionSheetResult
import com.pelvivio.dialog.api.result.AlertResult
import com.pelvivio.dialog.api.spec.ActionSheetSpec
import com.pelvivio.dialog.api.spec.AlertSpec
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageUiState
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.DeviceFilterAccessValidation
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelectionStore
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.widget.formatDeviceOptionLabel
import kotlinx.coroutines.CoroutineScope
import com.pelvivio.look_cam.ui.dialog.consumeDialogBackIfNeeded
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageScreen
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.SingleChoiceDialogRequest
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State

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
    // Remembered without a key, so the same store instance stays for this composition's lifetime
    // and is a stable key for the invalidation collector below.
    val cloudRefreshInvalidationStore = remember { ServiceLocator.cloudRefreshInvalidationStore }
    // Keyed on the entry token so that a new entry gets its own handle. The cloud-service-change
    // collector restarts when this handle changes.
    val entryHandle = remember(route.entryToken) {
        navigationState.entryHandle(route)
    }
    // Also keyed on the entry token, although the handle itself is looked up by the route's
    // top-level tab.
    val graphHandle = remember(route.entryToken) { navigationState.graphHandle(route.topLevelTab) }
    val sharedDeviceSelectionStore = remember { ServiceLocator.sharedDeviceSelectionStore }
    // One validator serves both selection adapters below. Because they are remembered with the
    // validator as key, they stay the same objects across recompositions.
    val deviceAccessValidator = remember {
        DeviceAccessValidator(
            deviceRepository = ServiceLocator.deviceRepository,
            accessChecker = ServiceLocator.ppcsAccessChecker,
        )
    }
    // The cloud and SD keys differ only in their prefix, so each entry token gets two separately
    // stored models, and a new token gets a fresh pair.
    val cloudViewModel: CloudStorageViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-cloud-${route.entryToken}",
        factory = CloudStorageViewModel.Factory(
            deviceId = "",
            entry = "videos",
            owner = UiEvent.TopLevelTabOwner.VIDEOS,
            cloudRepository = ServiceLocator.cloudRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            operatePrefs = ServiceLocator.mediaOperatePrefs,
            cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
        ),
    )
    val viewModel: SdVideoViewModel = rememberRouteViewModel(
        route = route,
        key = "videos-sd-${route.entryToken}",
        factory = SdVideoViewModel.Factory(
            repository = ServiceLocator.deviceFileRepository,
            deviceRepository = ServiceLocator.deviceRepository,
            mediaRepository = ServiceLocator.mediaRepository,
            operatePrefs = ServiceLocator.mediaOperatePrefs,
            downloadCenterRepository = ServiceLocator.downloadCenterRepository,
            sdRefreshInvalidationStore = ServiceLocator.sdRefreshInvalidationStore,
            localMediaRefreshInvalidationStore = ServiceLocator.localMediaRefreshInvalidationStore,
        ),
    )
    // Both states are collected only while the lifecycle is at least STARTED. Reading them through
    // the delegates makes this composable recompose on every new state.
    val cloudState by cloudViewModel.uiState.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    // Survives configuration change and process restore per entry. Page 0 is the cloud page and
    // page 1 the SD page.
    val selectedPage = rememberSaveable(route.entryToken) { mutableIntStateOf(0) }
    // This is a plain remember, not a saveable one, and it starts equal to the restored page.
    // After a process restore on page 1, the first run of the page effect therefore sees 1 to 1
    // and does not cancel anything.
    val previousSelectedPage = remember(route.entryToken) { mutableIntStateOf(selectedPage.intValue) }
    // One flight guard per entry, shared by the cloud device filter and released by the dispose
    // effect further down.
    val singleFlightAction = remember(route.entryToken) { SingleFlightAction() }

    // Events from both models go to the same onUiEvent, so the caller does not need to know which
    // page produced an event.
    cloudViewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)
    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    // 系统返回：SD 编辑模式下优先退出编辑而非返回上一页
    BackHandler(enabled = selectedPage.intValue == 1 && uiState.isEditMode) {
        // This handler is only enabled on page 1 in edit mode. In every other case, back presses
        // go to handlers further out.
        viewModel.exitEditMode()
    }

    // 编辑模式变更时同步隐藏/显示底部 TabBar
    LaunchedEffect(uiState.isEditMode) {
        // The effect also runs on the first composition. An entry that is not in edit mode
        // therefore sends ShowBottomBar once at start.
        if (uiState.isEditMode) {
            onUiEvent(UiEvent.HideBottomBar(UiEvent.TopLevelTabOwner.VIDEOS))
        } else {
            onUiEvent(UiEvent.ShowBottomBar(UiEvent.TopLevelTabOwner.VIDEOS))
        }
    }

    // 页面切换副作用：从 SD 切到 Cloud 时取消下载并退出编辑模式
    LaunchedEffect(selectedPage.intValue) {
        // Only the 1 to 0 transition acts. With a previous value of 1 and a new value of 0, the
        // download is cancelled and edit mode is left, while 0 to 1 only updates the tracker.
        // selectPage already refuses that move during editing, but the openCloudTab handler gets
        // selectedPage directly and does not go through selectPage.
        if (previousSelectedPage.intValue == 1 && selectedPage.intValue == 0) {
            viewModel.cancelDownload()
            viewModel.exitEditMode()
        }
        // The tracker is updated after the check, so the next change is compared with the page
        // that was in effect until now.
        previousSelectedPage.intValue = selectedPage.intValue
    }

    // 导航通信：收到 openCloudTab 信号后切换到 Cloud tab
    LaunchedEffect(graphHandle) {
        // The flow's default is false. collectLatest cancels a still-running handler call when a
        // newer value arrives, and the handler receives both the page state and the graph handle.
        graphHandle.getStateFlow("openCloudTab", false)
            .collectLatest(SelectedPageCloudTabHandler(selectedPage, graphHandle)::invoke)
    }

    // 导航通信：当绑定云服务发生变化时，刷新 CloudStorageViewModel
    LaunchedEffect(entryHandle, cloudViewModel) {
        // Every emitted device id, including the default empty value, is passed on together with
        // the entry handle. A newer id cancels a handling that is still running.
        entryHandle.getStateFlow("cloudServiceChangedDeviceId", "")
            .collectLatest { deviceId ->
                handleCloudServiceChange(deviceId, entryHandle, cloudViewModel)
            }
    }

    // 页面恢复时刷新 Cloud/SD 数据
    DisposableEffect(lifecycleOwner, selectedPage.intValue, cloudViewModel, viewModel) {
        // Both models get onStart on every resume, whatever page is shown. selectedPage is a key,
        // so each page change removes this observer and adds a new one. A lifecycle that is
        // already resumed replays ON_RESUME to a newly added observer, so each page change also
        // restarts both models.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                cloudViewModel.onStart()
                viewModel.onStart()
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removal on dispose keeps observers from piling up each time the keys change.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Runs when this entry leaves composition: any SD download is cancelled, edit mode is left,
    // the bottom bar is shown again and a held single-flight slot is released.
    DisposableEffect(viewModel, singleFlightAction) {
        SdVideoExitEditDisposable(viewModel, onUiEvent, singleFlightAction)
    }

    // 监听云端刷新信号，分发到 CloudStorageViewModel 刷新
    LaunchedEffect(lifecycleOwner, cloudViewModel, cloudRefreshInvalidationStore) {
        // Collection is cancelled when the lifecycle drops below STARTED and starts again on the
        // next start, so invalidations are not handled while the tab is stopped.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            collectCloudInvalidations(cloudRefreshInvalidationStore, cloudViewModel)
        }
    }

    // This is recomputed on every recomposition from the page and both states. It is not
    // remembered.
    val chromeState = renderChrome(selectedPage, uiState, cloudState)
    val validateSelection = remember(deviceAccessValidator) { SdSelectionValidatorAdapter(deviceAccessValidator) }
    val validateSelectionForRetry = remember(deviceAccessValidator) { SdSelectionValidator(deviceAccessValidator) }

    // onTabClick captures the uiState of this composition, and selectPage uses that snapshot for
    // its edit-mode check.
    SdVideoScreen(
        chromeState = chromeState,
        onLeftActionClick = { handleLeftActionClick(cloudViewModel, viewModel, selectedPage, uiState) },
        onDownloadCenterClick = OpenDownloadCenterAction(onUiEvent),
        onDeleteClick = DeleteSelectedConfirmAction(viewModel, resources, coroutineScope),
        onTabClick = { position -> selectPage(cloudViewModel, viewModel, selectedPage, uiState, position) },
        onPagerCreated = { pager ->
            pager.isUserInputEnabled = false
            pager.offscreenPageLimit = 1
        },
        onPagerReleased = { },
        onLifecycleEvent = { event ->
            when (event) {
                // Only resume and destroy leave breadcrumbs. Every other lifecycle event is
                // ignored.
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
        // The content is chosen from the same page state. Any value other than SD_VIDEO_PAGE_CLOUD
        // shows the SD list.
        if (selectedPage.intValue == SD_VIDEO_PAGE_CLOUD) {
            EmbeddedCloudStorageVideosContent(
                state = cloudState,
                vm = cloudViewModel,
                sharedDeviceSelectionStore = sharedDeviceSelectionStore,
                onFilterClick = {
                    coroutineScope.launch {
                        // A new runner is built and launched for each click. It gets the entry's
                        // single-flight guard, which the dispose effect releases when the entry
                        // leaves.
                        CloudDeviceFilterDialogRunner(
                            coroutineScope, singleFlightAction, context, resources, cloudViewModel, sharedDeviceSelectionStore,
                        ).run()
                    }
                },
            )
        } else {
            // The action objects passed here are created again on every recomposition, and they
            // share the viewModel, resources and scope with the screen-level callbacks.
            SdVideoListRouteContent(
                vm = viewModel,
                state = uiState,
                sharedDeviceSelectionStore = sharedDeviceSelectionStore,
                validateSelection = validateSelection::invoke,
                validateSelectionForRetry = validateSelectionForRetry::invoke,
                onOpenDownloadCenterClick = OpenDownloadCenterAction(onUiEvent),
                onSelectAllClick = SelectAllVideosAction(viewModel),
                onDeleteSelectedClick = DeleteSelectedConfirmAction(viewModel, resources, coroutineScope),
            )
        }
    }
}

// Initial page state: 0 is the cloud page, 1 is the SD card page.
private fun createPageState(): MutableIntState = mutableIntStateOf(0)

/**
 * The derived flags in order. The second argument is true only on page 1 in edit mode, and the
 * third is its negation. The fourth is true on page 0, or on page 1 when the list is not
 * refreshing and has device options. The fifth requires no SD editing plus a page-specific idle
 * check. For example, on page 0 with the cloud model loading, the flags are false, true, true and
 * false.
 */
private fun renderChrome(
    selectedPage: MutableIntState,
    uiState: SdVideoUiState,
    cloudUiState: CloudStorageUiState
): SdVideoChromeState {
    // Pages are compared as raw numbers here: 1 means SD, and the fourth and fifth flags test 0
    // for cloud. A page value of 2 would fail both of those page tests.
    val isSdPage = selectedPage.intValue == 1
    return SdVideoChromeState(
        selectedPage.intValue,
        isSdPage && uiState.isEditMode,
        !isSdPage || !uiState.isEditMode,
        selectedPage.intValue == 0 || (isSdPage && !uiState.isRefreshing && uiState.deviceOptions.isNotEmpty()),
        (!isSdPage || !uiState.isEditMode) && if (selectedPage.intValue == 0) {
            // On the cloud page, the fifth flag also waits until the upload toggle and the region
            // save have finished, not just loading and refreshing.
            !cloudUiState.isLoading &&
                !cloudUiState.isRefreshing &&
                !cloudUiState.isCloudUploadToggling &&
                !cloudUiState.isCloudObsRegionSaving
        } else {
            // On page 1 the outer condition already requires that edit mode is off, so the
            // isEditMode test here adds nothing new.
            !uiState.isLoading &&
                !uiState.isRefreshing &&
                !uiState.isEditMode
        }
    )
}

/**
 * The same guard as the fourth chrome flag. On page 1 a click while refreshing or without device
 * options is dropped, and any page value other than 0 or 1 does nothing.
 */
private fun handleLeftActionClick(
    cloudViewModel: CloudStorageViewModel,
    viewModel: SdVideoViewModel,
    selectedPage: MutableIntState,
    uiState: SdVideoUiState
) {
    if (selectedPage.intValue == 0) {
        cloudViewModel.openCloudHistory()
    } else if (selectedPage.intValue == 1 && !uiState.isRefreshing && uiState.deviceOptions.isNotEmpty()) {
        viewModel.onLeftActionClick()
    }
}

/**
 * Sends one OpenDownloadCenter event owned by the videos tab.
 */
internal fun openDownloadCenter(onEvent: (UiEvent) -> Unit) {
    onEvent(
        UiEvent.OpenDownloadCenter(
            UiEvent.TopLevelTabOwner.VIDEOS
        )
    )
}

/**
 * A click on page 0 while the SD page is editing is ignored. Otherwise the page is set and only
 * the target page's model gets onStart, including when the same page is clicked again.
 */
private fun selectPage(
    cloudViewModel: CloudStorageViewModel,
    viewModel: SdVideoViewModel,
    selectedPage: MutableIntState,
    uiState: SdVideoUiState,
    index: Int
) {
    // Leaving the SD page is blocked while it is in edit mode.
    if (selectedPage.intValue == 1 && uiState.isEditMode && index == 0) {
        return
    }
    // The page is set before onStart, so the recomposition it triggers already shows the page
    // whose model is starting.
    selectedPage.intValue = index
    if (index == 0) {
        cloudViewModel.onStart()
    } else {
        viewModel.onStart()
    }
}

/**
 * The id is trimmed first. A null, empty or whitespace-only id returns AllDevices without calling
 * the validator, so "  " gives AllDevices, while " cam1 " is validated as "cam1". The flag selects
 * the validator's retry path or its filter path.
 */
internal suspend fun validateSdSelection(
    validator: DeviceAccessValidator,
    deviceId: String?,
    useOnlineRetry: Boolean = false
): DeviceFilterAccessValidation {
    val normalizedDeviceId = deviceId?.trim().orEmpty()
    if (normalizedDeviceId.isBlank()) {
        return DeviceFilterAccessValidation.AllDevices
    }
    return if (useOnlineRetry) {
        validator.validateForOnlineRetry(normalizedDeviceId)
    } else {
        validator.validateForOnlineFilter(normalizedDeviceId)
    }
}

/**
 * This reads the model's current state at call time, not the composed state. With nothing selected
 * it shows a toast and no dialog.
 */
internal fun showDeleteSelectedConfirmDialog(
    viewModel: SdVideoViewModel,
    resources: Resources,
    dialogScope: CoroutineScope
) {
    val state = viewModel.uiState.value
    if (state.selectedCount <= 0) {
        ServiceLocator.toaster.show(
            resources.getString(R.string.cloudsd_need_select_file)
        )
        return
    }

    dialogScope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.cloudsd_action_delete).asUiText()
                message = resources.getString(R.string.cloudsd_delete_selected_confirm).asUiText()
                confirm("delete", resources.getString(R.string.cloudsd_action_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        // Only an explicit confirm deletes. A cancel or any other result leaves the selection as
        // it is.
        if (result == AlertResult.Confirmed) {
            viewModel.deleteSelectedVideos()
        }
    }
}

/**
 * Despite being suspend, this function only starts the work through launchSingleFlight with the
 * given guard and returns. The dialog runs in that launched block.
 */
internal suspend fun showCloudDeviceFilterDialog(
    scope: CoroutineScope,
    flight: SingleFlightAction,
    context: Context,
    resources: Resources,
    cloudViewModel: CloudStorageViewModel,
    store: SharedDeviceSelectionStore
) {
    scope.launchSingleFlight(flight) {
        when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> {
                val filtered = result.data
                // An empty device list shows a toast and ends the flight block without opening the
                // sheet.
                if (filtered.isEmpty()) {
                    ServiceLocator.toaster.show(
                        resources.getString(R.string.global_no_device_go_video_page)
                    )
                    return@launchSingleFlight
                }

                val state = cloudViewModel.uiState.value
                val labels = filtered.map { device ->
                    formatDeviceOptionLabel(device.alias, device.deviceId)
                }
                // If the cloud model's device is not in the list, for example when its id is null,
                // the first device is preselected, so the index is 0.
                val initialIndex = filtered.indexOfFirst { it.deviceId == state.selectedDeviceId }
                    .takeIf { it >= 0 }
                    ?: 0

                val sheetResult = ServiceLocator.dialogs.actionSheet(
                    ActionSheetSpec {
                        title = resources.getString(R.string.media_filter_select_device).asUiText()
                        selectedIndex = initialIndex
                        cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                        // Item keys are the index as a string. The selected result's index maps
                        // back into the same filtered list, and getOrNull gives null for an index
                        // outside it.
                        labels.forEachIndexed { index, label ->
                            item(index.toString(), label)
                        }
                    }
                )
                if (sheetResult is ActionSheetResult.ItemSelected) {
                    val selectedDeviceId = filtered.getOrNull(sheetResult.index)?.deviceId
                    if (!selectedDeviceId.isNullOrBlank()) {
                        // The cloud model is updated first, then the shared store with the
                        // UserVideos source. The store write also reaches the selection collector
                        // of the embedded cloud content.
                        cloudViewModel.selectDevice(selectedDeviceId)
                        store.setSelection(
                            SharedDeviceSelection.Device(selectedDeviceId),
                            SharedSelectionSource.UserVideos
                        )
                    }
                }
            }
            is AppResult.Error -> {
                // Loading errors are shown as a toast, using the activity context to resolve the
                // message.
                ServiceLocator.toaster.show(
                    result.message.asString(context)
                )
            }
        }
    }
}

@Composable
private fun EmbeddedCloudStorageVideosContent(
    state: CloudStorageUiState,
    vm: CloudStorageViewModel,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    onFilterClick: () -> Unit,
) {
    val resources = LocalResources.current

    // The body calls the top-level function by its full name, because the unqualified name here
    // refers to this local wrapper. The wrapper captures the current resources, state and model.
    fun showCloudRegionDialog() {
        com.pelvivio.look_cam.ui.videos.showCloudRegionDialog(resources, state, vm)
    }

    // Applies the shared device selection to the cloud view model and writes back
    // a resolved selection when it differs from the current one.
    LaunchedEffect(vm, sharedDeviceSelectionStore) {
        // The selection that is current at start is applied once before collection begins, so the
        // model is set even before the flow emits.
        val selection = sharedDeviceSelectionStore.currentSelection()
        val resolution = vm.applySharedSelection(selection)
        val writeBackSelection = resolution.writeBackSelection
        // A write-back happens only when the resolution proposes a selection that differs from the
        // one applied. This keeps the store from being set again to an identical value. A missing
        // source falls back to VideosAutoResolve.
        if (writeBackSelection != null && writeBackSelection != selection) {
            sharedDeviceSelectionStore.setSelection(
                writeBackSelection,
                resolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
            )
        }
        // collectLatest cancels an apply that is still running when a newer selection arrives.
        // Here write-backs are compared with the emitted value, not with the store's current one.
        sharedDeviceSelectionStore.selectionFlow.collectLatest { latest ->
            val latestResolution = vm.applySharedSelection(latest)
            val latestWriteBack = latestResolution.writeBackSelection
            if (latestWriteBack != null && latestWriteBack != latest) {
                sharedDeviceSelectionStore.setSelection(
                    latestWriteBack,
                    latestResolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
                )
            }
        }
    }

    // summaryRefreshing is always passed as true, back and thumbnail clicks do nothing, and the
    // device filter button opens the caller's filter dialog.
    CloudStorageScreen(
        uiState = state,
        summaryRefreshing = true,
        onBackClick = {},
        onHistoryClick = vm::openCloudHistory,
        onRefreshClick = vm::refresh,
        onRetryRefreshSummaryClick = { vm.reload(showLoading = true) },
        onShowRegionDialog = ::showCloudRegionDialog,
        onRechargeClick = vm::openCloudBuy,
        onOpenStorageVaultClick = vm::openCloudBuy,
        onCloudUploadEnabledChange = vm::setCloudUploadEnabled,
        onVideoClick = vm::openCloudPlayback,
        onVideoDownloadClick = vm::openCloudDelete,
        onPictureClick = vm::openCloudFiles,
        onPictureDownloadClick = vm::openDownloadedVideos,
        onDeviceViewClick = onFilterClick,
        screenNailClick = {},
    )
}

private fun showCloudRegionDialog(
    resources: Resources,
    state: CloudStorageUiState,
    model: CloudStorageViewModel,
) {
    val options = CloudObsRegions.all
    // Preselect the current region, or the default one when it is not in the list.
    val saved = options.indexOfFirst { it.key == state.cloudObsRegion.key }
        .takeIf { it >= 0 } ?: options.indexOf(CloudObsRegions.default)
    // Picking an item does not save anything. A valid index opens the confirm dialog, and an index
    // outside the list is ignored.
    ServiceLocator.dialogService.showSingleChoice(
        SingleChoiceDialogRequest(
            title = resources.getString(R.string.cloud_region_dialog_title),
            items = options.map { resources.getString(it.labelResId) },
            selectedIndex = saved,
            onSelected = { index ->
                options.getOrNull(index)?.let {
                    confirmSaveCloudRegion(resources, model, it)
                }
            },
        ),
    )
}

private fun confirmSaveCloudRegion(
    resources: Resources,
    model: CloudStorageViewModel,
    region: CloudObsRegion,
) {
    // Saving happens only through onPositive, and it stores the region's key, not the region object
    // itself.
    ServiceLocator.dialogService.showConfirm(
        ConfirmDialogRequest(
            title = resources.getString(R.string.cloud_region_confirm_title),
            message = resources.getString(R.string.cloud_region_confirm_message, resources.getString(region.labelResId)),
            positiveText = resources.getString(R.string.global_save),
            negativeText = resources.getString(R.string.global_cancel),
            onPositive = { model.saveCloudObsRegion(region.key) },
        ),
    )
}

private fun currentVideoItem(item: MutableState<VideoItemUi?>): VideoItemUi? = item.value

/**
 * The return value tells the caller whether a video load follows. That is true only when the
 * device was validated in this call and was not reported as Inaccessible. The order is: resolve,
 * check whether the selection can be taken now, mark the start of validation, validate, apply to
 * the model, then write back to the store.
 */
internal suspend fun syncSharedSelection(
    model: SdVideoViewModel,
    validateBoundDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    selection: SharedDeviceSelection,
    forceReconnect: Boolean = false,
    manualRefresh: Boolean = false,
    preValidatedAccess: DeviceFilterAccessValidation? = null,
): Boolean {
    val resolution = model.resolveSharedSelection(selection)
    val currentState = model.uiState.value
    // A forced reconnect counts as a change even when the resolved device equals the current one.
    val needsSelectionChange =
        currentState.selectedDeviceId != resolution.effectiveDeviceId || forceReconnect
    // A pending change is only consumed when the target device can be validated right now.
    val shouldConsumeSelection = (
            resolution.effectiveDeviceId != null &&
                    resolution.effectiveDeviceId.isNotBlank() &&
                    needsSelectionChange &&
                    !currentState.isDownloading &&
                    !currentState.isEditMode
            ) || !needsSelectionChange
    // Returns false without touching the model or the store in two cases. One is a needed change
    // whose resolved id is null or blank. The other is a needed change while a download or edit
    // mode is active. For example, a switch from device A to device B during a download is left
    // for a later call.
    if (!shouldConsumeSelection) {
        return false
    }
    // This is the same condition as the first half of the consume check. Past the early return it
    // is true whenever a change is needed.
    val canValidateAccess =
        resolution.effectiveDeviceId != null &&
                resolution.effectiveDeviceId.isNotBlank() &&
                needsSelectionChange &&
                !currentState.isDownloading &&
                !currentState.isEditMode
    if (canValidateAccess) {
        // The model is marked as validating before the possibly slow access check, with the
        // manual-refresh flag passed through.
        model.beginSelectionValidation(resolution.effectiveDeviceId, manualRefresh)
    }
    val validation =
        when {
            // A result passed in takes precedence over calling the validator. shouldLoadVideos
            // still needs canValidateAccess, though, so a pre-validated result alone does not
            // trigger a load.
            preValidatedAccess != null -> preValidatedAccess
            canValidateAccess -> validateBoundDeviceAccess(resolution.effectiveDeviceId)
            else -> null
        }
    val shouldLoadVideos =
        canValidateAccess && (validation !is DeviceFilterAccessValidation.Inaccessible)
    // Past the early return, this is true exactly when no change is needed. In that case the
    // current accessibility and error are carried over instead of being validated again.
    val selectedDeviceMatchesCurrentResolution =
        !needsSelectionChange &&
                currentState.selectedDeviceId == resolution.effectiveDeviceId
    val selectedDeviceAccessible =
        when {
            canValidateAccess -> validation !is DeviceFilterAccessValidation.Inaccessible
            selectedDeviceMatchesCurrentResolution -> currentState.selectedDeviceAccessible
            else -> true
        }
    val selectedDeviceError =
        when {
            canValidateAccess -> (validation as? DeviceFilterAccessValidation.Inaccessible)?.message
            selectedDeviceMatchesCurrentResolution && !currentState.selectedDeviceAccessible -> currentState.errorMessage
            else -> null
        }
    // A reload is forced even for an unchanged selection when reconnecting or after a fresh
    // validation. A manual refresh makes the reload count as a refresh.
    val sharedSelectionResolution =
        model.applySharedSelection(
            selection = selection,
            accessible = selectedDeviceAccessible,
            inaccessibleMessage = selectedDeviceError,
            forceReloadWhenUnchanged = forceReconnect || canValidateAccess,
            reloadAsRefresh = manualRefresh,
        )
    val writeBackSelection = sharedSelectionResolution.writeBackSelection
    // The write-back is compared with the store's current value, which may have changed while
    // validation was suspended, not with the selection this call started from.
    if (
        writeBackSelection != null &&
        writeBackSelection != sharedDeviceSelectionStore.currentSelection()
    ) {
        sharedDeviceSelectionStore.setSelection(
            selection = writeBackSelection,
            source = sharedSelectionResolution.writeBackSource ?: SharedSelectionSource.VideosAutoResolve,
        )
    }
    return shouldLoadVideos
}

private fun retryCurrentSelectionWithValidation(
    scope: CoroutineScope,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateBoundDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    model: SdVideoViewModel,
    runValidationSideEffects: suspend (String?) -> DeviceFilterAccessValidation,
    manualRefresh: Boolean,
) {
    // A selection that is not a Device passes a null id to the validator. The validator argument
    // is evaluated before syncSharedSelection's body runs, so this check finishes before the model
    // is marked as validating. forceReconnect makes the sync treat the selection as changed.
    scope.launch {
        val retrySelection = sharedDeviceSelectionStore.currentSelection()
        val retryDeviceId = (retrySelection as? SharedDeviceSelection.Device)?.deviceId
        syncSharedSelection(
            model = model,
            validateBoundDeviceAccess = runValidationSideEffects,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            selection = retrySelection,
            forceReconnect = true,
            manualRefresh = manualRefresh,
            preValidatedAccess = validateBoundDeviceAccess(retryDeviceId),
        )
    }
}

/**
 * In the error state a refresh becomes a forced retry of the current shared selection, marked as
 * manual. Otherwise it is the model's plain refresh.
 */
internal fun handleRefresh(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    sharedDeviceSelectionStore: SharedDeviceSelectionStore,
    validateBoundDeviceAccess: suspend (String?) -> DeviceFilterAccessValidation,
    runValidationSideEffects: suspend (String?) -> DeviceFilterAccessValidation,
) {
    if (model.uiState.value.isError) {
        retryCurrentSelectionWithValidation(
            scope = scope,
            sharedDeviceSelectionStore = sharedDeviceSelectionStore,
            validateBoundDeviceAccess = validateBoundDeviceAccess,
            model = model,
            runValidationSideEffects = runValidationSideEffects,
            manualRefresh = true,
        )
    } else {
        model.refresh()
    }
}

private fun requestDownload(
    resources: Resources,
    model: SdVideoViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDownload: MutableState<VideoItemUi?>,
    ui: VideoItemUi
) {
    // Items whose status does not allow a download only get the "already downloaded" toast.
    if (!canRequestVideoDownload(ui.status)) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_already_downloaded))
        return
    }

    val currentState = model.uiState.value
    val needConfirm = shouldConfirmDownloadReplacement(
        currentState.isDownloading,
        currentState.downloadingPath,
        ui.path
    )

    // When no replacement confirm is needed, the download starts at once. Otherwise a dialog asks
    // first.
    if (!needConfirm) {
        model.downloadVideo(ui)
        return
    }

    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.cloudsd_replace_download_title).asUiText()
                message = resources.getString(R.string.cloudsd_replace_download_message).asUiText()
                confirm("replace", resources.getString(R.string.global_continue))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        if (result == AlertResult.Confirmed) {
            // On confirm, the item is stored in pendingDownload and the running download is
            // cancelled. This function does not start the new download itself.
            pendingDownload.value = ui
            model.cancelDownload()
        }
    }
}

private fun showDeleteConfirmDialog(
    scope: kotlinx.coroutines.CoroutineScope,
    model: SdVideoViewModel,
    resources: Resources,
    ui: VideoItemUi
) {
    scope.launch {
        val result = ServiceLocator.dialogs.alert(
            AlertSpec {
                title = resources.getString(R.string.media_delete_confirm_title).asUiText()
                message = resources.getString(R.string.media_delete_confirm_message).asUiText()
                confirm("delete", resources.getString(R.string.media_delete))
                cancel("cancel", resources.getString(R.string.global_cancel))
            }
        )
        // Only a confirmed dialog deletes the single item.
        if (result == AlertResult.Confirmed) {
            model.deleteVideo(ui)
        }
    }
}

private fun showVideoActionDialog(
    model: SdVideoViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    resources: Resources,
    pendingDownload: MutableState<VideoItemUi?>,
    ui: VideoItemUi
) {
    val state = model.uiState.value
    // The list has 2 or 3 entries. Play is always first and delete always last. The middle slot is
    // cancel when this item's path is the one downloading, download when its status allows one,
    // and empty otherwise. The state is read once, before the sheet opens.
    val actions = ArrayList<Pair<Int, () -> Unit>>(4).apply {
        add(R.string.cloudsd_play to { model.playVideo(ui) })
        when {
            state.isDownloading && state.downloadingPath == ui.path -> {
                add(R.string.cloudsd_download_cancel_action to { model.cancelDownload() })
            }

            canRequestVideoDownload(ui.status) -> {
                add(
                    R.string.cloudsd_download to {
                        requestDownload(resources, model, scope, pendingDownload, ui)
                    }
                )
            }
        }
        add(
            R.string.media_delete to {
                showDeleteConfirmDialog(scope, model, resources, ui)
            }
        )
    }

    scope.launch {
        val result = ServiceLocator.dialogs.actionSheet(
            ActionSheetSpec {
                title = ui.name.asUiText()
                cancelLabel = resources.getString(R.string.global_cancel).asUiText()
                actions.forEachIndexed { index, action ->
                    item("action_$index", resources.getString(action.first))
                }
            }
        )
        // Each sheet item's index is also its position in actions, so the chosen index runs the
        // paired action. Cancelling the sheet runs nothing.
        if (result is ActionSheetResult.ItemSelected) {
            actions[result.index].second.invoke()
        }
    }
}

internal fun handleItemClick(
    model: SdVideoViewModel,
    scope: kotlinx.coroutines.CoroutineScope,
    resources: Resources,
    pendingDownload: MutableState<VideoItemUi?>,
    ui: VideoItemUi
) {
    val state = model.uiState.value
    // In edit mode a tap only toggles selection. Outside it, a tap opens the per-item action
    // sheet.
    if (state.isEditMode) {
        model.toggleVideoSelection(ui)
    } else {
        showVideoActionDialog(model, scope, resources, pendingDownload, ui)
    }
}

internal fun playSelectedVideo(model: SdVideoViewModel, resources: Resources) {
    val state = model.uiState.value
    // With several items selected, only the first selected one in list order is played. Edit mode
    // is left after the play request.
    val selectedItem = state.videos.firstOrNull { it.selected }
    if (selectedItem == null) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    model.playVideo(selectedItem)
    model.exitEditMode()
}

internal fun downloadSelectedVideo(
    model: SdVideoViewModel,
    resources: Resources,
    scope: kotlinx.coroutines.CoroutineScope,
    pendingDownload: MutableState<VideoItemUi?>
) {
    val state = model.uiState.value
    val selectedItems = state.videos.filter { it.selected }
    if (selectedItems.isEmpty()) {
        ServiceLocator.toaster.show(resources.getString(R.string.cloudsd_need_select_file))
        return
    }
    // A single selection goes through requestDownload, which may open a replacement confirm. Edit
    // mode is left immediately in both branches, before any dialog is answered. Several selections
    // are queued by the model.
    if (selectedItems.size == 1) {
        requestDownload(resources, model, scope, pendingDownload, selectedItems.first())
        model.exitEditMode()
    } else {
        model.enqueueSelectedVideosForDownload()
        model.exitEditMode()
    }
}

// Device filter dialog and small helpers that forward state reads, state writes,
// effect disposal and the video item click.

// Loads the devices, lets the user pick one and stores it as the shared selection.
internal fun showDeviceFilterDialog(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    context: Context,
    resources: Resources,
    store: SharedDeviceSelectionStore,
) {
    // Ignored in edit mode. Unlike the cloud filter, this one is not guarded by a single-flight
    // action.
    if (model.uiState.value.isEditMode) return
    scope.launch {
        val devices = when (val result = ServiceLocator.deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> {
                ServiceLocator.toaster.show(result.message.asString(context))
                return@launch
            }
        }
        if (devices.isEmpty()) {
            ServiceLocator.toaster.show(resources.getString(R.string.global_no_device_go_video_page))
            return@launch
        }
        val labels = devices.map { device -> formatDeviceOptionLabel(device.alias, device.deviceId) }
        // The model's state is read inside the lambda, so the preselection uses the device
        // selected when the sheet is built. A device that is not in the list falls back to index
        // 0.
        val initialIndex = devices
            .indexOfFirst { device -> device.deviceId == model.uiState.value.selectedDeviceId }
            .takeIf { it >= 0 } ?: 0
        val spec = ActionSheetSpec {
            title = resources.getString(R.string.media_filter_select_device).asUiText()
            selectedIndex = initialIndex
            cancelLabel = resources.getString(R.string.global_cancel).asUiText()
            labels.forEachIndexed { index, label ->
                item(index.toString(), label)
            }
        }
        val result = ServiceLocator.dialogs.actionSheet(spec)
        if (result is ActionSheetResult.ItemSelected) {
            val deviceId = devices.getOrNull(result.index)?.deviceId
            if (!deviceId.isNullOrBlank()) {
                // Only the shared store is written here, with the UserVideos source. The SD model
                // is not called directly.
                store.setSelection(SharedDeviceSelection.Device(deviceId), SharedSelectionSource.UserVideos)
            }
        }
    }
}

// A long press starts the multi-selection; otherwise the action dialog is shown.
internal fun onVideoItemClick(
    model: SdVideoViewModel,
    scope: CoroutineScope,
    resources: Resources,
    state: MutableState<VideoItemUi?>,
    item: VideoItemUi,
) {
    // The action sheet opens only when startSelection returns false.
    if (!model.startSelection(item)) {
        showVideoActionDialog(model, scope, resources, state, item)
    }
}

internal fun onSelectionRetry(
    scope: CoroutineScope,
    store: SharedDeviceSelectionStore,
    requireDeviceSelection: suspend (String?) -> DeviceFilterAccessValidation,
    model: SdVideoViewModel,
    onValidated: suspend (String?) -> DeviceFilterAccessValidation,
) {
    // This is the same retry as the error-state refresh, but with manualRefresh set to false.
    retryCurrentSelectionWithValidation(scope, store, requireDeviceSelection, model, onValidated, false)
}

private fun cloudStorageValue(state: State<CloudStorageUiState>): CloudStorageUiState = state.value

private fun sdVideoUiStateValue(state: State<SdVideoUiState>): SdVideoUiState = state.value

internal fun updateIntState(state: MutableIntState, value: Int) {
    state.intValue = value
}

private fun setIntStateValue(state: MutableIntState, value: Int) {
    state.intValue = value
}

/**
 * On dispose, the flight guard is cancelled first and then the given function runs on the model.
 */
internal fun DisposableEffectScope.routeEntryEffect(
    model: SdVideoViewModel,
    function: (SdVideoViewModel) -> Unit,
    action: SingleFlightAction,
): DisposableEffectResult = onDispose {
    action.cancel()
    function(model)
}

private fun setVideoItemState(state: MutableState<VideoItemUi?>, ui: VideoItemUi?) {
    state.value = ui
}

/**
 * The model's SD downloads are cancelled and its edit mode left when this effect leaves composition.
 */
internal fun DisposableEffectScope.listEffect(model: SdVideoViewModel): DisposableEffectResult =
    SdVideoListDisposeEffect(model)
