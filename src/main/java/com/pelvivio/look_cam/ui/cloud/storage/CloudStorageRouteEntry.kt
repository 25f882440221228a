/*
 * Connects the cloud storage screen to navigation. It builds a CloudStorageViewModel from
 * service-locator dependencies, stores it in the route's own ViewModelStore, and renders
 * CloudStorageScreen from its state. Three channels feed the view model. A lifecycle observer
 * calls onStart, a "cloudServiceChangedDeviceId" value written into the entry handle calls
 * onCloudServiceChanged, and invalidation-store emissions while STARTED call
 * onCloudRefreshInvalidationChanged. Changing the region takes two steps, a single-choice dialog
 * and then a confirm dialog, before saveCloudObsRegion runs.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.di.ServiceLocator
import com.pelvivio.look_cam.navigation.CloudStorageRoute
import com.pelvivio.look_cam.navigation.LookCamNavigationState
import com.pelvivio.look_cam.navigation.LookCamTopLevelTab
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.ui.compose.interop.CollectUiEventsWithLifecycle
import com.pelvivio.look_cam.ui.compose.interop.rememberMainActivity
import com.pelvivio.look_cam.ui.dialog.ConfirmDialogRequest
import com.pelvivio.look_cam.ui.dialog.SingleChoiceDialogRequest
import kotlinx.coroutines.flow.collectLatest

/**
 * 云存储页的 Compose 路由入口。
 */
@Composable
fun CloudStorageRouteEntry(
    route: CloudStorageRoute,
    navigationState: LookCamNavigationState,
    onNavigateUp: () -> Unit,
    onUiEvent: (UiEvent) -> Unit,
) {
    val context = LocalContext.current
    val resources = LocalResources.current
    val lifecycleOwner = LocalLifecycleOwner.current

    val cloudRefreshInvalidationStore = remember {
        ServiceLocator.cloudRefreshInvalidationStore
    }

    // Keyed on entryToken, so a new navigation entry gets a fresh handle while recompositions of
    // the same entry reuse it.
    val entryHandle = remember(route.entryToken) {
        navigationState.entryHandle(route)
    }

    // The factory is built on every recomposition and is a key of the view-model remember below. A
    // new factory only re-runs the provider lookup, and the store hands back its cached instance
    // for the same key.
    val viewModelFactory = CloudStorageViewModel.Factory(
        deviceId = route.deviceId,
        entry = route.entry,
        owner = route.topLevelTab.toUiEventOwner(),
        cloudRepository = ServiceLocator.cloudRepository,
        deviceRepository = ServiceLocator.deviceRepository,
        operatePrefs = ServiceLocator.mediaOperatePrefs,
        cloudRefreshInvalidationStore = ServiceLocator.cloudRefreshInvalidationStore,
    )

    val activity = rememberMainActivity()
    // The store comes from the navigator's per-route state, so the view model lives as long as
    // that route's store rather than this composition.
    val viewModelStore = remember(activity, route.entryToken) {
        activity.requireLookCamNavigator().state.routeViewModelStore(route)
    }
    // A non-blank token becomes the store key, so two entries of this route keep separate view
    // models. A null or blank token falls back to the class's default key, which every such entry
    // in the store shares.
    val viewModel = remember(viewModelStore, route.entryToken, viewModelFactory) {
        ViewModelProvider.create(
            viewModelStore,
            viewModelFactory,
        ).let { provider ->
            route.entryToken?.takeIf { it.isNotBlank() }?.let { entryToken ->
                provider[entryToken, CloudStorageViewModel::class]
            } ?: provider[CloudStorageViewModel::class]
        }
    }

    // State is collected only while the lifecycle is at least STARTED.
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()

    viewModel.uiEvent.CollectUiEventsWithLifecycle(onUiEvent = onUiEvent)

    // The lifecycle replays events up to its current state to a newly added observer, so onStart
    // runs on first composition when already started and again on each return to STARTED.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) {
                viewModel.onStart()
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer stops a disposed or replaced view model from receiving later
        // starts.
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    LaunchedEffect(entryHandle, viewModel) {
        // Another screen reports a changed cloud service by writing a device ID into this entry's
        // saved state.
        entryHandle.getStateFlow("cloudServiceChangedDeviceId", "")
            .collectLatest { changedDeviceId ->
                val normalizedDeviceId = changedDeviceId.trim()
                // A value of "  abc " is trimmed to "abc". A whitespace-only value stops here, and
                // so does the "" written back below, so the reset does not loop.
                if (normalizedDeviceId.isBlank()) return@collectLatest

                // 清空已处理的设备 ID，避免重复触发
                entryHandle["cloudServiceChangedDeviceId"] = ""
                viewModel.onCloudServiceChanged(normalizedDeviceId)
            }
    }

    LaunchedEffect(lifecycleOwner, viewModel, cloudRefreshInvalidationStore) {
        // Collection is cancelled below STARTED and restarted on the next start. collectLatest
        // drops an unfinished handler when a newer invalidation arrives.
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            cloudRefreshInvalidationStore.invalidations.collectLatest {
                viewModel.onCloudRefreshInvalidationChanged()
            }
        }
    }

    // The last constructor argument carries the save action, which passes only the region key to
    // the view model.
    fun confirmSaveCloudRegion(region: CloudObsRegion) {
        ServiceLocator.dialogService.showConfirm(
            ConfirmDialogRequest(
                resources.getString(R.string.cloud_region_confirm_title),
                resources.getString(
                    R.string.cloud_region_confirm_message,
                    resources.getString(region.labelResId),
                ),
                resources.getString(R.string.global_save),
                resources.getString(R.string.global_cancel),
                { viewModel.saveCloudObsRegion(region.key) },
            )
        )
    }

    fun showCloudRegionDialog() {
        // Example: if the state's key matches no region, indexOfFirst gives -1, takeIf turns it
        // into null, and the default region's index is preselected instead.
        val regions = CloudObsRegions.all
        // 当前区域不在列表中时回退到默认区域
        val selectedIndex = regions.indexOfFirst { it.key == uiState.cloudObsRegion.key }
            .takeIf { it >= 0 }
            ?: regions.indexOf(CloudObsRegions.default)
        ServiceLocator.dialogService.showSingleChoice(
            SingleChoiceDialogRequest(
                resources.getString(R.string.cloud_region_dialog_title),
                regions.map { resources.getString(it.labelResId) },
                selectedIndex,
            ) { index ->
                regions.getOrNull(index)?.let { confirmSaveCloudRegion(it) }
            }
        )
    }

    CloudStorageScreen(
        uiState = uiState,
        summaryRefreshing = false,
        onBackClick = onNavigateUp,
        onHistoryClick = viewModel::openCloudHistory,
        onRefreshClick = viewModel::refresh,
        onRetryRefreshSummaryClick = { viewModel.reload(showLoading = true) },
        onShowRegionDialog = ::showCloudRegionDialog,
        onRechargeClick = viewModel::openCloudBuy,
        onOpenStorageVaultClick = viewModel::openCloudBuy,
        onCloudUploadEnabledChange = viewModel::setCloudUploadEnabled,
        onVideoClick = viewModel::openCloudPlayback,
        onVideoDownloadClick = viewModel::openCloudDelete,
        onPictureClick = viewModel::openCloudFiles,
        onPictureDownloadClick = viewModel::openDownloadedVideos,
        onDeviceViewClick = {},
        screenNailClick = { _: Lifecycle.Event -> },
    )
}

/**
 * The when has no else branch, so adding a tab without an owner here fails to compile.
 */
private fun LookCamTopLevelTab.toUiEventOwner(): UiEvent.TopLevelTabOwner = when (this) {
    LookCamTopLevelTab.Device -> UiEvent.TopLevelTabOwner.DEVICE
    LookCamTopLevelTab.Photos -> UiEvent.TopLevelTabOwner.PHOTOS
    LookCamTopLevelTab.Videos -> UiEvent.TopLevelTabOwner.VIDEOS
    LookCamTopLevelTab.Message -> UiEvent.TopLevelTabOwner.MESSAGE
    LookCamTopLevelTab.More -> UiEvent.TopLevelTabOwner.MORE
}
