/*
 * Drives the cloud-storage management screen. It picks a device, loads that device's cloud service
 * info, cloud index and service history, and folds them into CloudStorageUiState. It also handles
 * the upload switch, saving the storage region, and navigation events. Every load goes through
 * requestLoad, which submits a CloudStorageLoadRequest to loadScheduler and writes state only
 * through setStateIfLatest, so a superseded load stops writing. lastSuccessfulLoad,
 * autoRefreshGate and observedExternalInvalidationAtMsByDevice together decide when a plain reload
 * reuses data and when onStart or an invalidation triggers a fresh load. activeDeviceId follows
 * the device most recently chosen by a load or selection, and currentDeviceId() falls back to the
 * constructor deviceId when it is blank.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.cloud.CloudObsRegion
import com.pelvivio.look_cam.repository.cloud.CloudObsRegions
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudServicePhase
import com.pelvivio.look_cam.repository.cloud.CloudServiceStateResolver
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.LatestRefreshScheduler
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidation
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

/**
 * 云盘管理 ViewModel：加载设备云服务状态，并处理云盘上传开关、存储区域与购买入口。
 */
class CloudStorageViewModel(
    private val deviceId: String,
    private val entry: String,
    private val owner: UiEvent.TopLevelTabOwner,
    private val cloudRepository: CloudRepository,
    private val deviceRepository: DeviceRepository? = null,
    private val operatePrefs: MediaOperatePrefs? = null,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<CloudStorageUiState>(CloudStorageUiState()) {

    // 10 × 60 × 1000 = 600000 ms, ten minutes. This bounds cache reuse in canReuseCloudManageState
    // and is also the stale window handed to autoRefreshPolicy.
    private companion object {
        private const val CLOUD_MANAGE_REUSE_WINDOW_MS = 10 * 60 * 1000L
    }

    // Device and time of the last completed load. It is set only after an Opened, NotOpened or
    // NotSupported outcome. It is cleared on an Error outcome, in onCloudServiceChanged and after
    // a confirmed region save, so reuse only ever matches a load that finished without error.
    private var lastSuccessfulLoad: CloudStorageLoadCache? = null
    // Trimmed id of the device the screen is working on. Each load's resolved selection,
    // setSelectionLoadingState and applySharedSelection update it; applySharedSelection sets it to
    // empty when no device resolves.
    private var activeDeviceId: String = deviceId.trim()
    // Keyed by trimmed device id, this holds the occurredAtMs of the newest ExternalInvalidation
    // already acted on. A missing entry reads as 0L, so the first external invalidation with a
    // positive timestamp always passes.
    private val observedExternalInvalidationAtMsByDevice = mutableMapOf<String, Long>()
    // requestLoad calls markAttempt on every submission, successful outcomes call markSuccess, and
    // onStart asks it whether a resume refresh is due.
    private val autoRefreshGate = AutoRefreshGate(nowProvider = nowProvider)
    // Shares the ten-minute constant with cache reuse, so the resume policy and plain reloads use
    // the same window.
    private val autoRefreshPolicy = AutoRefreshPolicy(
        staleWindowMs = CLOUD_MANAGE_REUSE_WINDOW_MS
    )
    // Keeps the latest submitted request. Each running load carries a token and checks
    // isLatest(token) after suspending calls and before every state write.
    private val loadScheduler = LatestRefreshScheduler<CloudStorageLoadRequest>()
    // openCloudBuy and saveCloudObsRegion both pass this one action to launchSingleFlight, so both
    // region-saving paths run under the same single-flight guard.
    private val cloudRegionSaveAction = SingleFlightAction()

    // The first load bypasses the cache and shows the full loading state; lastSuccessfulLoad is
    // still null at this point, so there is nothing to reuse anyway.
    init {
        requestLoad(
            reason = PageRefreshReason.Initial,
            showLoading = true,
            useRefreshIndicator = false,
            bypassCache = true
        )
    }

    // Overrides the BaseViewModel hook for uncaught failures. It clears both progress flags. It
    // shows the refresh-failed error only if neither the management panel nor the guide was
    // visible; otherwise the old content stays with isError false.
    override fun onUnhandledException(t: Throwable) {
        setState {
            // Example: a failure while the guide is showing gives isError false and errorMessage
            // null, so the guide stays on screen.
            val visibleBeforeFailure = it.cloudManageVisible || it.showCloudGuide
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isError = !visibleBeforeFailure,
                errorMessage = if (visibleBeforeFailure) {
                    null
                } else {
                    UiText.Resource(R.string.global_refresh_failed)
                }
            )
        }
    }

    // Defaults to the current loading flag. With forceReload false, the request has no bypass, no
    // indicator and no forced device, so requestLoad may reuse the state on screen if the same
    // device loaded within the last ten minutes. With forceReload true, the reason becomes
    // RetryError and data is always fetched again.
    fun reload(
        showLoading: Boolean = uiState.value.isLoading,
        forceReload: Boolean = false
    ): Job {
        return requestLoad(
            reason = if (forceReload) PageRefreshReason.RetryError else PageRefreshReason.Initial,
            showLoading = showLoading,
            useRefreshIndicator = false,
            bypassCache = forceReload
        )
    }

    /**
     * 由下拉刷新触发的强制刷新。
     * 刷新当前设备的索引与历史；云盘上传切换中时不刷新。
     */
    fun refresh(): Job? {
        // Every load resets isCloudUploadToggling and may rewrite cloudUploadEnabled from the
        // snapshot, which would undo the optimistic switch value while the repository call is
        // still running. Returning null tells the caller that no job was started.
        if (uiState.value.isCloudUploadToggling) return null
        return requestLoad(
            reason = PageRefreshReason.PullToRefresh,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true
        )
    }

    // Blank ids return null. Otherwise the repository's cached data for that device and
    // lastSuccessfulLoad are dropped and the gate is marked dirty. A fresh load is then forced
    // onto that exact device with the refresh indicator.
    fun onCloudServiceChanged(deviceId: String): Job? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return null
        cloudRepository.invalidateCloudDevice(normalizedDeviceId)
        lastSuccessfulLoad = null
        autoRefreshGate.markDirty()
        return requestLoad(
            reason = PageRefreshReason.ExternalInvalidation,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true,
            forcedDeviceId = normalizedDeviceId
        )
    }

    /**
     * 页面可见时按自动刷新策略决定是否刷新。
     */
    fun onStart(): Job? {
        // The newest invalidation is synced into the gate before deciding. It is also recorded as
        // observed, so a later onCloudRefreshInvalidationChanged with the same timestamp does not
        // reload a second time.
        val targetDeviceId = currentDeviceId()
        val invalidation = cloudRefreshInvalidationStore?.latestFor(targetDeviceId)
        autoRefreshGate.syncDirty(invalidation)
        markExternalInvalidationObserved(
            deviceId = targetDeviceId,
            invalidation = invalidation
        )

        val currentState = uiState.value
        // There is no selection, no device list and no error. Either the first load has not
        // written yet, or it found no device at all; in both cases nothing is started.
        if (currentState.selectedDeviceId == null &&
            currentState.deviceOptions.isEmpty() &&
            !currentState.isError
        ) {
            return null
        }
        // When the gate says no, nothing loads and null is returned. hasContent counts either the
        // management panel or the guide.
        if (!autoRefreshGate.shouldRefresh(
                policy = autoRefreshPolicy,
                hasContent = currentState.cloudManageVisible ||
                    currentState.showCloudGuide,
                isError = currentState.isError
            )
        ) {
            return null
        }

        // Resume always bypasses the cache. It asks for the indicator, but content is kept only if
        // it belongs to the same device and no load, refresh or error is showing (see
        // hasVisibleContent in requestLoad).
        return requestLoad(
            reason = PageRefreshReason.Resume,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true
        )
    }

    // Only an ExternalInvalidation newer than the last observed timestamp for the current device
    // starts a load. Example: with 1000 observed, an occurredAtMs of 1000 returns null, while 1500
    // records 1500 and reloads. A missing store or entry also returns null.
    fun onCloudRefreshInvalidationChanged(): Job? {
        val targetDeviceId = currentDeviceId()
        val invalidation = cloudRefreshInvalidationStore?.latestFor(targetDeviceId) ?: return null
        if (invalidation.reason != PageRefreshReason.ExternalInvalidation) return null
        // The key is trimmed, the same way markExternalInvalidationObserved writes it, so lookups
        // and writes hit the same entry.
        val observedAtMs = observedExternalInvalidationAtMsByDevice[targetDeviceId.trim()] ?: 0L
        if (invalidation.occurredAtMs <= observedAtMs) return null
        markExternalInvalidationObserved(
            deviceId = targetDeviceId,
            invalidation = invalidation
        )
        // The gate is synced after the timestamp is recorded. forcedDeviceId is null, so
        // resolveDeviceSelection keeps the current selection rather than jumping to a device.
        autoRefreshGate.syncDirty(invalidation = invalidation)
        return requestLoad(
            reason = PageRefreshReason.ExternalInvalidation,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true,
            forcedDeviceId = null
        )
    }

    // Records a timestamp only for ExternalInvalidation reasons. Other reasons, such as the
    // MutationSucceeded marks this class writes itself, never count as observed. A null
    // invalidation changes nothing.
    private fun markExternalInvalidationObserved(
        deviceId: String,
        invalidation: RefreshInvalidation?
    ) {
        if (invalidation == null) return
        if (invalidation.reason != PageRefreshReason.ExternalInvalidation) return
        observedExternalInvalidationAtMsByDevice[deviceId.trim()] = invalidation.occurredAtMs
    }

    // A pure lookup. It passes the current device list and the remembered last-operated device to
    // resolveCloudStorageSharedSelection and changes no state.
    fun resolveSharedSelection(selection: SharedDeviceSelection): CloudStorageSharedSelectionResolution {
        return resolveCloudStorageSharedSelection(
            selection = selection,
            deviceOptions = uiState.value.deviceOptions,
            lastOperateDeviceId = operatePrefs?.lastDevFileOperateDeviceId
        )
    }

    // Blank ids and the device already selected are ignored. Otherwise the choice is remembered in
    // prefs, the old device's content is cleared at once by setSelectionLoadingState, and a load
    // forced onto the new device starts.
    fun selectDevice(deviceId: String) {
        val targetDeviceId = deviceId.trim()
        if (targetDeviceId.isBlank() || targetDeviceId == uiState.value.selectedDeviceId) {
            return
        }
        operatePrefs?.lastDevFileOperateDeviceId = targetDeviceId
        setSelectionLoadingState(targetDeviceId)
        requestLoad(
            reason = PageRefreshReason.SelectionChanged,
            showLoading = true,
            useRefreshIndicator = false,
            bypassCache = true,
            forcedDeviceId = targetDeviceId
        )
    }

    // Applies a selection coming from another screen. If it resolves to no device, every cloud
    // field is reset to its empty default and no load starts. If it resolves to the device already
    // selected, nothing changes. Otherwise it follows the same path as selectDevice. The
    // resolution is returned in every case.
    fun applySharedSelection(selection: SharedDeviceSelection): CloudStorageSharedSelectionResolution {
        val resolution = resolveSharedSelection(selection)
        val targetDeviceId = resolution.effectiveDeviceId
        if (targetDeviceId.isNullOrBlank()) {
            // Clearing activeDeviceId makes currentDeviceId() fall back to the constructor
            // deviceId for later actions.
            activeDeviceId = ""
            setState {
                it.copy(
                    selectedDeviceId = null,
                    isLoading = false,
                    isError = false,
                    errorMessage = null,
                    isRefreshing = false,
                    showCloudGuide = false,
                    cloudManageVisible = false,
                    cloudManageStatus = UiText.Dynamic(""),
                    cloudRecordType = 1,
                    cloudSaveDay = 0,
                    cloudPrice = "",
                    cloudExpireTime = "",
                    cloudPlans = emptyList(),
                    cloudPhase = CloudServicePhase.None,
                    cloudPendingPlanCount = 0,
                    cloudNextPendingBeginTime = "",
                    cloudHasContinuousPendingPlan = false,
                    cloudEstimatedRetentionUntil = "",
                    cloudRemainingServiceDays = null,
                    cloudLocalDownloadCount = 0,
                    cloudUploadEnabled = false,
                    cloudUploadSwitchEnabled = false,
                    cloudActionsEnabled = false,
                    isCloudUploadToggling = false,
                    cloudBuyVisible = false,
                    cloudBuyEnabled = false,
                    cloudBuyButtonText = UiText.Resource(R.string.cloud_buy_now),
                    cloudBuyBlockMessage = null
                )
            }
            return resolution
        }
        // The same device keeps its content and skips the reload.
        if (uiState.value.selectedDeviceId == targetDeviceId) {
            return resolution
        }
        operatePrefs?.lastDevFileOperateDeviceId = targetDeviceId
        setSelectionLoadingState(targetDeviceId)
        requestLoad(
            reason = PageRefreshReason.SelectionChanged,
            showLoading = true,
            useRefreshIndicator = false,
            bypassCache = true,
            forcedDeviceId = targetDeviceId
        )
        return resolution
    }

    /**
     * 切换云盘上传开关；切换中禁用开关，失败时回滚到原状态。
     */
    fun setCloudUploadEnabled(enabled: Boolean) {
        val current = uiState.value
        // The guards return without any repository call, in this order: a toggle already in
        // flight, no current device, a switch the last load marked not mutable, or a request equal
        // to the value already shown.
        if (current.isCloudUploadToggling) return
        val targetDeviceId = currentDeviceId()
        if (targetDeviceId.isBlank()) return
        if (!current.cloudUploadSwitchEnabled) return
        val previousEnabled = current.cloudUploadEnabled
        if (enabled == previousEnabled) return
        launchCatching {
            // Optimistic update. The switch shows the new value but is disabled and marked as
            // toggling until the repository answers.
            setState {
                it.copy(
                    cloudUploadEnabled = enabled,
                    cloudUploadSwitchEnabled = false,
                    isCloudUploadToggling = true
                )
            }
            val result = cloudRepository.setCloudUploadEnabled(targetDeviceId, enabled)
            when (result) {
                is AppResult.Success -> {
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                    setState {
                        it.copy(
                            cloudUploadEnabled = enabled,
                            cloudUploadSwitchEnabled = true,
                            isCloudUploadToggling = false
                        )
                    }
                    // Records a MutationSucceeded invalidation for this device in the shared
                    // store. Its reason is not ExternalInvalidation, so this view model's own
                    // onCloudRefreshInvalidationChanged ignores it.
                    cloudRefreshInvalidationStore?.markDirty(
                        deviceId = targetDeviceId,
                        reason = PageRefreshReason.MutationSucceeded
                    )
                }

                is AppResult.Error -> {
                    emitEvent(UiEvent.Toast(result.message))
                    // Rolls back to previousEnabled, which was captured before launching, and
                    // re-enables the switch so the user can try again.
                    setState {
                        it.copy(
                            cloudUploadEnabled = previousEnabled,
                            cloudUploadSwitchEnabled = true,
                            isCloudUploadToggling = false
                        )
                    }
                }
            }
        }
    }

    // Unlike playback, files and delete, history does not check cloudActionsEnabled; only a device
    // id is required.
    fun openCloudHistory() {
        val targetDeviceId = currentDeviceId()
        if (targetDeviceId.isBlank()) return
        emitEvent(UiEvent.OpenCloudHistory(owner = owner, deviceId = targetDeviceId))
    }

    fun openCloudPlayback() {
        val targetDeviceId = currentDeviceId()
        if (targetDeviceId.isBlank()) return
        // cloudActionsEnabled comes from the resolver snapshot of the last load; when it is false,
        // the generic failure toast replaces navigation.
        if (!uiState.value.cloudActionsEnabled) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        emitEvent(UiEvent.OpenCloudPlayback(owner = owner, deviceId = targetDeviceId))
    }

    // Does not check cloudActionsEnabled. It passes true as the last OpenCloudFiles argument,
    // while openCloudFiles passes false for the same event.
    fun openDownloadedVideos() {
        val targetDeviceId = currentDeviceId()
        if (targetDeviceId.isBlank()) return
        // The display name is the option's trimmed alias, or the raw id when no alias is set.
        emitEvent(
            UiEvent.OpenCloudFiles(
                owner,
                targetDeviceId,
                currentDeviceDisplayName(),
                true
            )
        )
    }

    fun openCloudFiles() {
        val targetDeviceId = currentDeviceId()
        if (targetDeviceId.isBlank()) return
        if (!uiState.value.cloudActionsEnabled) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        emitEvent(
            UiEvent.OpenCloudFiles(
                owner,
                targetDeviceId,
                currentDeviceDisplayName(),
                false
            )
        )
    }

    fun openCloudDelete() {
        val targetDeviceId = currentDeviceId()
        if (targetDeviceId.isBlank()) return
        if (!uiState.value.cloudActionsEnabled) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        emitEvent(UiEvent.OpenCloudDelete(owner = owner, deviceId = targetDeviceId))
    }

    // Checks run in this order. With no device, the block message is toasted (a load that found no
    // device sets the no-device hint). With buying disabled, the status is toasted, and an empty
    // Dynamic status is replaced by the generic failure text. Any block message, such as the
    // not-supported hint, is toasted. A region save already running is ignored.
    fun openCloudBuy() {
        val targetDeviceId = currentDeviceId()
        val state = uiState.value
        if (targetDeviceId.isBlank()) {
            state.cloudBuyBlockMessage?.let {
                emitEvent(UiEvent.Toast(it))
            }
            return
        }
        if (!state.cloudBuyEnabled) {
            val message = state.cloudManageStatus.let { status ->
                if (status is UiText.Dynamic && status.value.isBlank()) {
                    UiText.Resource(R.string.global_operation_failed)
                } else {
                    status
                }
            }
            emitEvent(UiEvent.Toast(message))
            return
        }
        state.cloudBuyBlockMessage?.let {
            emitEvent(UiEvent.Toast(it))
            return
        }
        if (state.isCloudObsRegionSaving) return
        // When no automatic region save is needed before buying, the buy page opens at once.
        if (!shouldAutoSaveCloudObsRegionBeforeBuy(state)) {
            emitEvent(
                UiEvent.OpenCloudBuy(
                    owner = owner,
                    deviceId = targetDeviceId
                )
            )
            return
        }
        // Captured before launching, so the save uses the region shown when the user tapped, even
        // if state changes while the coroutine waits.
        val selectedRegion = state.cloudObsRegion
        launchSingleFlight(viewModelScope, cloudRegionSaveAction) {
            setState {
                it.copy(
                    isCloudObsRegionSaving = true
                )
            }
            // The buy page opens only after the region is confirmed. Unlike saveCloudObsRegion,
            // success here does not invalidate the cache or reload. On error, only the saving flag
            // is cleared and the message is toasted.
            when (
                val result = cloudRepository.saveCloudObsRegionIfNeeded(
                    deviceId = targetDeviceId,
                    region = selectedRegion
                )
            ) {
                is AppResult.Success -> {
                    setState {
                        it.copy(
                            cloudObsRegion = selectedRegion,
                            isCloudObsRegionSaving = false
                        )
                    }
                    emitEvent(
                        UiEvent.OpenCloudBuy(
                            owner = owner,
                            deviceId = targetDeviceId
                        )
                    )
                }

                is AppResult.Error -> {
                    setState {
                        it.copy(
                            isCloudObsRegionSaving = false
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Keys that CloudObsRegions.fromKey cannot map are ignored. The new region is shown
    // optimistically and restored to previousRegion if the repository call fails. A blank device
    // gets the same block-message toast as openCloudBuy.
    fun saveCloudObsRegion(regionKey: String) {
        val targetDeviceId = currentDeviceId()
        val state = uiState.value
        if (targetDeviceId.isBlank()) {
            state.cloudBuyBlockMessage?.let {
                emitEvent(UiEvent.Toast(it))
            }
            return
        }
        if (state.isCloudObsRegionSaving) return
        val region = CloudObsRegions.fromKey(regionKey) ?: return
        val previousRegion = state.cloudObsRegion
        // Runs under the same single-flight action as the save in openCloudBuy, so the two paths
        // share one guard.
        launchSingleFlight(viewModelScope, cloudRegionSaveAction) {
            setState {
                it.copy(
                    cloudObsRegion = region,
                    isCloudObsRegionSaving = true
                )
            }
            when (val result = cloudRepository.saveCloudObsRegion(targetDeviceId, region)) {
                is AppResult.Success -> {
                    applySavedCloudObsRegion(
                        deviceId = targetDeviceId,
                        region = region
                    )
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_succeed)))
                }

                is AppResult.Error -> {
                    setState {
                        it.copy(
                            cloudObsRegion = previousRegion,
                            isCloudObsRegionSaving = false
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Runs after a confirmed save. It clears the saving flag, drops the repository's cached device
    // data and lastSuccessfulLoad, records a MutationSucceeded invalidation, and reloads that
    // device with the refresh indicator so the page shows data fetched after the change.
    private fun applySavedCloudObsRegion(deviceId: String, region: CloudObsRegion) {
        setState {
            it.copy(
                cloudObsRegion = region,
                isCloudObsRegionSaving = false
            )
        }
        cloudRepository.invalidateCloudDevice(deviceId)
        lastSuccessfulLoad = null
        cloudRefreshInvalidationStore?.markDirty(
            deviceId = deviceId,
            reason = PageRefreshReason.MutationSucceeded
        )
        requestLoad(
            reason = PageRefreshReason.MutationSucceeded,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true,
            forcedDeviceId = deviceId
        )
    }

    // The single entry point for every load. markAttempt runs before submitting. The submitted
    // block then resolves the device, may reuse cached state, sets the progress flags, clears or
    // keeps the visible content, runs loadCloudManageState and maps its outcome to final flags.
    // Each write goes through setStateIfLatest, so once a newer request is submitted, an older
    // block returns at its next write or check.
    private fun requestLoad(
        reason: PageRefreshReason,
        showLoading: Boolean,
        useRefreshIndicator: Boolean,
        bypassCache: Boolean,
        forcedDeviceId: String? = null
    ): Job {
        autoRefreshGate.markAttempt()
        return loadScheduler.submit(
            scope = viewModelScope,
            request = CloudStorageLoadRequest(
                reason = reason,
                showLoading = showLoading,
                useRefreshIndicator = useRefreshIndicator,
                bypassCache = bypassCache,
                forcedDeviceId = forcedDeviceId
            )
        ) { latestRequest ->
            val token = latestRequest.token
            val request = latestRequest.value
            try {
                // Reads its settings from latestRequest.value, not from the outer parameters.
                val deviceSelection = resolveDeviceSelection(forcedDeviceId = request.forcedDeviceId)
                // Loading the device list suspends, so the token is checked before activeDeviceId
                // and prefs are touched.
                if (!loadScheduler.isLatest(token)) return@submit
                val selectedDeviceId = deviceSelection.selectedDeviceId
                activeDeviceId = selectedDeviceId.orEmpty()
                // Prefs are cleared only when no device exists and the screen has no fixed
                // constructor device. Otherwise any resolved selection becomes the remembered
                // device.
                if (deviceSelection.deviceOptions.isEmpty() && deviceId.trim().isBlank()) {
                    operatePrefs?.lastDevFileOperateDeviceId = null
                } else if (selectedDeviceId != null) {
                    operatePrefs?.lastDevFileOperateDeviceId = selectedDeviceId
                }
                // Reuse needs no bypass, no indicator and no forced device; among the callers,
                // only reload() with forceReload false builds such a request. In this branch only
                // the selection and flags are written, and the cloud fields already on screen
                // stay.
                if (!request.bypassCache &&
                    !request.useRefreshIndicator &&
                    request.forcedDeviceId == null &&
                    canReuseCloudManageState(selectedDeviceId)
                ) {
                    if (!setStateIfLatest(token) {
                        it.copy(
                            selectedDeviceId = selectedDeviceId,
                            deviceOptions = deviceSelection.deviceOptions,
                            isLoading = false,
                            isError = false,
                            errorMessage = null,
                            isRefreshing = false
                        )
                    }) {
                        return@submit
                    }
                    return@submit
                }

                // This is read before the flag writes below. If it were computed afterwards, it
                // would see isRefreshing already set by this same request, and content would
                // always be cleared.
                val currentState = uiState.value
                val isSameDevice = selectedDeviceId == currentState.selectedDeviceId
                // Content counts as visible only for the same device, with no load, refresh or
                // error showing, and with the panel or guide shown. Example: a pull-to-refresh
                // while the first load still shows loading gets effectiveUseRefreshIndicator
                // false, so content is cleared and rebuilt.
                val hasVisibleContent = isSameDevice &&
                    !currentState.isLoading &&
                    !currentState.isRefreshing &&
                    !currentState.isError &&
                    (currentState.cloudManageVisible || currentState.showCloudGuide)
                val effectiveUseRefreshIndicator = request.useRefreshIndicator && hasVisibleContent
                // Exactly one flag write runs. isRefreshing is set whenever the request asked for
                // the indicator, even if effectiveUseRefreshIndicator is false and content will be
                // cleared.
                if (request.useRefreshIndicator) {
                    if (!setStateIfLatest(token) {
                        it.copy(
                            isRefreshing = true,
                            isError = false,
                            errorMessage = null
                        )
                    }) {
                        return@submit
                    }
                } else if (request.showLoading) {
                    if (!setStateIfLatest(token) {
                        it.copy(
                            isLoading = true,
                            isError = false,
                            errorMessage = null,
                            isRefreshing = false
                        )
                    }) {
                        return@submit
                    }
                } else {
                    if (!setStateIfLatest(token) {
                        it.copy(
                            isError = false,
                            errorMessage = null,
                            isRefreshing = false
                        )
                    }) {
                        return@submit
                    }
                }
                // Commits the resolved selection and device list. isCloudUploadToggling is reset
                // in both branches. cloudManageStatus is left for loadCloudManageState, which sets
                // the loading status when it clears content.
                if (!setStateIfLatest(token) {
                    // 仅在同一设备且带刷新指示器时保留已展示的云盘内容
                    val shouldClearVisibleContext =
                        !effectiveUseRefreshIndicator || selectedDeviceId != it.selectedDeviceId
                    it.copy(
                        selectedDeviceId = selectedDeviceId,
                        deviceOptions = deviceSelection.deviceOptions,
                        showCloudGuide = if (shouldClearVisibleContext) false else it.showCloudGuide,
                        cloudManageVisible = if (shouldClearVisibleContext) false else it.cloudManageVisible,
                        cloudRecordType = if (shouldClearVisibleContext) 1 else it.cloudRecordType,
                        cloudSaveDay = if (shouldClearVisibleContext) 0 else it.cloudSaveDay,
                        cloudPrice = if (shouldClearVisibleContext) "" else it.cloudPrice,
                        cloudExpireTime = if (shouldClearVisibleContext) "" else it.cloudExpireTime,
                        cloudPlans = if (shouldClearVisibleContext) emptyList() else it.cloudPlans,
                        cloudPhase = if (shouldClearVisibleContext) CloudServicePhase.None else it.cloudPhase,
                        cloudPendingPlanCount = if (shouldClearVisibleContext) 0 else it.cloudPendingPlanCount,
                        cloudNextPendingBeginTime = if (shouldClearVisibleContext) "" else it.cloudNextPendingBeginTime,
                        cloudHasContinuousPendingPlan = if (shouldClearVisibleContext) false else it.cloudHasContinuousPendingPlan,
                        cloudEstimatedRetentionUntil = if (shouldClearVisibleContext) "" else it.cloudEstimatedRetentionUntil,
                        cloudRemainingServiceDays = if (shouldClearVisibleContext) null else it.cloudRemainingServiceDays,
                        cloudLocalDownloadCount = if (shouldClearVisibleContext) 0 else it.cloudLocalDownloadCount,
                        cloudUploadEnabled = if (shouldClearVisibleContext) false else it.cloudUploadEnabled,
                        cloudUploadSwitchEnabled = if (shouldClearVisibleContext) false else it.cloudUploadSwitchEnabled,
                        cloudActionsEnabled = if (shouldClearVisibleContext) false else it.cloudActionsEnabled,
                        isCloudUploadToggling = false,
                        cloudBuyVisible = if (shouldClearVisibleContext) false else it.cloudBuyVisible,
                        cloudBuyEnabled = if (shouldClearVisibleContext) false else it.cloudBuyEnabled,
                        cloudBuyButtonText = if (shouldClearVisibleContext) UiText.Resource(R.string.cloud_buy_now) else it.cloudBuyButtonText,
                        cloudBuyBlockMessage = if (shouldClearVisibleContext) null else it.cloudBuyBlockMessage
                    )
                }) {
                    return@submit
                }

                // No device resolved. The guide shows with the buy button enabled but blocked by
                // the no-device message, the region is reset to the default, and the gate records
                // a success without calling the cloud repository. lastSuccessfulLoad is not
                // stamped, so a later plain reload cannot reuse this state.
                val targetDeviceId = selectedDeviceId
                if (targetDeviceId.isNullOrBlank()) {
                    setStateIfLatest(token) {
                        it.copy(
                            isLoading = false,
                            isError = false,
                            errorMessage = null,
                            isRefreshing = false,
                            showCloudGuide = true,
                            cloudManageVisible = false,
                            cloudManageStatus = UiText.Dynamic(""),
                            cloudRecordType = 1,
                            cloudSaveDay = 0,
                            cloudPrice = "",
                            cloudExpireTime = "",
                            cloudPlans = emptyList(),
                            cloudPhase = CloudServicePhase.None,
                            cloudPendingPlanCount = 0,
                            cloudNextPendingBeginTime = "",
                            cloudHasContinuousPendingPlan = false,
                            cloudEstimatedRetentionUntil = "",
                            cloudRemainingServiceDays = null,
                            cloudLocalDownloadCount = 0,
                            cloudUploadEnabled = false,
                            cloudUploadSwitchEnabled = false,
                            cloudActionsEnabled = false,
                            isCloudUploadToggling = false,
                            cloudBuyVisible = true,
                            cloudBuyEnabled = true,
                            cloudBuyButtonText = UiText.Resource(R.string.cloud_buy_now),
                            cloudBuyBlockMessage = UiText.Resource(R.string.global_no_device_go_video_page),
                            cloudObsRegion = CloudObsRegions.default,
                            isCloudObsRegionSaving = false
                        )
                    }
                    autoRefreshGate.markSuccess()
                    return@submit
                }

                // Any explicit refresh also bypasses the nested history cache: true selects
                // refreshCloudServiceHistory instead of loadCloudServiceHistory. Only a reload()
                // eligible for reuse that failed the reuse check passes false here.
                val forceRefresh = request.bypassCache || request.useRefreshIndicator || request.forcedDeviceId != null
                when (
                    val state = loadCloudManageState(
                        deviceId = targetDeviceId,
                        bypassNestedCache = forceRefresh,
                        preserveVisibleContent = effectiveUseRefreshIndicator,
                        token = token
                    )
                ) {
                    // All three non-error outcomes stamp the device with the nowProvider() time.
                    // Example: loaded at 1,000,000 ms, it stays reusable through 1,600,000 ms.
                    CloudServiceState.Opened,
                    CloudServiceState.NotOpened,
                    CloudServiceState.NotSupported -> {
                        lastSuccessfulLoad = CloudStorageLoadCache(
                            deviceId = targetDeviceId,
                            loadedAtMs = nowProvider()
                        )
                        autoRefreshGate.markSuccess()
                        if (!setStateIfLatest(token) {
                            it.copy(
                                isLoading = false,
                                isRefreshing = false,
                                isError = false,
                                errorMessage = null
                            )
                        }) {
                            return@submit
                        }
                    }
                    is CloudServiceState.Error -> {
                        // An error drops the cache. A background refresh that kept content
                        // (indicator on, no loading requested) leaves isError false and the old
                        // content on screen. Otherwise the page enters the error state with the
                        // message. The toast is shown in both cases once the write succeeds.
                        lastSuccessfulLoad = null
                        if (effectiveUseRefreshIndicator && !request.showLoading) {
                            if (!setStateIfLatest(token) {
                                it.copy(
                                    isLoading = false,
                                    isRefreshing = false,
                                    isError = false,
                                    errorMessage = null
                                )
                            }) {
                                return@submit
                            }
                        } else {
                            if (!setStateIfLatest(token) {
                                it.copy(
                                    isLoading = false,
                                    isRefreshing = false,
                                    isError = true,
                                    errorMessage = state.message
                                )
                            }) {
                                return@submit
                            }
                        }
                        emitEvent(UiEvent.Toast(state.message))
                    }
                    // A newer request took over. This block ends without touching flags and leaves
                    // them to the newer request.
                    CloudServiceState.Stale -> return@submit
                }
            } catch (throwable: CancellationException) {
                // Cancellation is rethrown, so a cancelled coroutine is not reported as a load
                // failure.
                throw throwable
            } catch (throwable: Throwable) {
                // Same rule as onUnhandledException, but applied only while this request is still
                // the latest.
                if (!setStateIfLatest(token) {
                    val visibleBeforeFailure = it.cloudManageVisible || it.showCloudGuide
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isError = !visibleBeforeFailure,
                        errorMessage = if (visibleBeforeFailure) {
                            null
                        } else {
                            UiText.Resource(R.string.global_refresh_failed)
                        }
                    )
                }) {
                    return@submit
                }
            }
        }
    }

    // Applies the reducer only while the token is the latest. A false return is how callers learn
    // they were superseded and should stop.
    private fun setStateIfLatest(
        token: Long,
        reducer: (CloudStorageUiState) -> CloudStorageUiState
    ): Boolean {
        if (!loadScheduler.isLatest(token)) return false
        setState { reducer(it) }
        return true
    }

    // Reuse needs a non-blank device, no error on screen, a last load for the same trimmed id, and
    // an elapsed time from 0 to the window inclusive. Example: loaded at 5,000, now 605,000 gives
    // 600,000 and reuse is allowed; now 605,001 is refused. A now earlier than the stored time is
    // also refused.
    private fun canReuseCloudManageState(selectedDeviceId: String?): Boolean {
        val targetDeviceId = selectedDeviceId.orEmpty().trim()
        if (targetDeviceId.isBlank()) return false
        if (uiState.value.isError) return false

        val lastLoad = lastSuccessfulLoad ?: return false
        if (lastLoad.deviceId != targetDeviceId) return false

        val elapsedMs = nowProvider() - lastLoad.loadedAtMs
        if (elapsedMs < 0L) return false

        return elapsedMs <= CLOUD_MANAGE_REUSE_WINDOW_MS
    }

    // activeDeviceId is used when non-blank, else the constructor deviceId. The result can be
    // empty; the action methods return early on blank, while onStart and
    // onCloudRefreshInvalidationChanged pass it to the store as is.
    private fun currentDeviceId(): String {
        return activeDeviceId.trim().ifBlank { deviceId.trim() }
    }

    // Returns the trimmed alias of the matching option, falling back to the id when no option
    // matches or the alias is blank.
    private fun currentDeviceDisplayName(): String {
        val actualId = currentDeviceId()
        if (actualId.isBlank()) return ""
        val option = uiState.value.deviceOptions.firstOrNull { it.deviceId == actualId }
        val alias = option?.alias?.trim().orEmpty()
        return alias.ifBlank { actualId }
    }

    // Resets the screen for a new selection before the load runs. A blank id becomes null with
    // isLoading false. For a different device, every cloud field falls back to its default and the
    // status shows the loading text. For the same device, the shown content stays. The buy label
    // is always reset and any region-saving flag cleared.
    private fun setSelectionLoadingState(targetDeviceId: String?) {
        val targetId = targetDeviceId?.trim()?.takeIf { it.isNotBlank() }
        activeDeviceId = targetId.orEmpty()
        setState { current ->
            val sameDevice = targetId == current.selectedDeviceId
            current.copy(
                selectedDeviceId = targetId,
                isLoading = targetId != null,
                isError = false,
                errorMessage = null,
                isRefreshing = false,
                cloudManageVisible = if (sameDevice) current.cloudManageVisible else false,
                cloudManageStatus = if (!sameDevice) UiText.Resource(R.string.cloud_manage_loading) else current.cloudManageStatus,
                cloudRecordType = if (sameDevice) current.cloudRecordType else 1,
                cloudSaveDay = if (sameDevice) current.cloudSaveDay else 0,
                cloudPrice = if (sameDevice) current.cloudPrice else "",
                cloudExpireTime = if (sameDevice) current.cloudExpireTime else "",
                cloudPlans = if (sameDevice) current.cloudPlans else emptyList(),
                cloudPhase = if (sameDevice) current.cloudPhase else CloudServicePhase.None,
                cloudPendingPlanCount = if (sameDevice) current.cloudPendingPlanCount else 0,
                cloudNextPendingBeginTime = if (sameDevice) current.cloudNextPendingBeginTime else "",
                cloudHasContinuousPendingPlan = if (sameDevice) current.cloudHasContinuousPendingPlan else false,
                cloudEstimatedRetentionUntil = if (sameDevice) current.cloudEstimatedRetentionUntil else "",
                cloudRemainingServiceDays = if (sameDevice) current.cloudRemainingServiceDays else null,
                cloudLocalDownloadCount = if (sameDevice) current.cloudLocalDownloadCount else 0,
                cloudUploadEnabled = if (sameDevice) current.cloudUploadEnabled else false,
                cloudUploadSwitchEnabled = if (sameDevice) current.cloudUploadSwitchEnabled else false,
                cloudActionsEnabled = if (sameDevice) current.cloudActionsEnabled else false,
                isCloudUploadToggling = false,
                cloudBuyVisible = if (sameDevice) current.cloudBuyVisible else false,
                cloudBuyEnabled = if (sameDevice) current.cloudBuyEnabled else false,
                cloudBuyButtonText = UiText.Resource(R.string.cloud_buy_now),
                cloudBuyBlockMessage = if (sameDevice) current.cloudBuyBlockMessage else null,
                isCloudObsRegionSaving = false
            )
        }
    }

    // A non-blank constructor deviceId always wins. Otherwise the first non-null of the forced id,
    // the current selection or activeDeviceId is the only candidate, and it is used only if
    // listed. Next comes the remembered device if listed, then the first option, or null for an
    // empty list. Example: forced B with options [A, C] and remembered C selects C.
    private suspend fun resolveDeviceSelection(forcedDeviceId: String? = null): DeviceSelection {
        val initialDeviceId = deviceId.trim()
        // 携带 deviceId 时固定该设备，仅补充设备列表用于切换。
        val deviceOptions = loadDeviceOptions()
        if (initialDeviceId.isNotBlank()) {
            return DeviceSelection(
                selectedDeviceId = initialDeviceId,
                deviceOptions = deviceOptions
            )
        }

        val candidateDeviceId = forcedDeviceId?.trim()?.takeIf { it.isNotBlank() }
            ?: uiState.value.selectedDeviceId
            ?: activeDeviceId.trim().takeIf { it.isNotBlank() }
        if (candidateDeviceId != null && deviceOptions.any { option -> option.deviceId == candidateDeviceId }) {
            return DeviceSelection(
                selectedDeviceId = candidateDeviceId,
                deviceOptions = deviceOptions
            )
        }

        val preferredDeviceId = operatePrefs?.lastDevFileOperateDeviceId
        if (!preferredDeviceId.isNullOrBlank() && deviceOptions.any { it.deviceId == preferredDeviceId }) {
            return DeviceSelection(
                selectedDeviceId = preferredDeviceId,
                deviceOptions = deviceOptions
            )
        }

        val selectedDeviceId = deviceOptions.firstOrNull()?.deviceId
        return DeviceSelection(
            selectedDeviceId = selectedDeviceId,
            deviceOptions = deviceOptions
        )
    }

    // Without a device repository, or on a load error, the list is empty. The error is not
    // surfaced, so it gives the same selection as having no devices.
    private suspend fun loadDeviceOptions(): List<CloudStorageDeviceOption> {
        val repository = deviceRepository ?: return emptyList()
        return when (val result = repository.loadDevices()) {
            is AppResult.Success -> result.data.map { device ->
                CloudStorageDeviceOption(
                    deviceId = device.deviceId,
                    alias = device.alias
                )
            }

            is AppResult.Error -> emptyList()
        }
    }

    /**
     * 加载设备云盘状态：
     * 1) 先查设备信息，失败时返回错误；不支持云服务时直接展示不支持；
     * 2) 支持云服务时依次查询云盘索引与服务记录，再汇总为页面状态。
     */
    private suspend fun loadCloudManageState(
        deviceId: String,
        bypassNestedCache: Boolean,
        preserveVisibleContent: Boolean,
        token: Long
    ): CloudServiceState {
        // When content is not preserved, the page is reset to the loading status first. A stale
        // token returns Stale here before any network call.
        if (!preserveVisibleContent) {
            if (!setStateIfLatest(token) {
                it.copy(
                    showCloudGuide = false,
                    cloudManageVisible = false,
                    cloudManageStatus = UiText.Resource(R.string.cloud_manage_loading),
                    cloudRecordType = 1,
                    cloudSaveDay = 0,
                    cloudPrice = "",
                    cloudExpireTime = "",
                    cloudPlans = emptyList(),
                    cloudPhase = CloudServicePhase.None,
                    cloudPendingPlanCount = 0,
                    cloudNextPendingBeginTime = "",
                    cloudHasContinuousPendingPlan = false,
                    cloudEstimatedRetentionUntil = "",
                    cloudRemainingServiceDays = null,
                    cloudLocalDownloadCount = 0,
                    cloudUploadEnabled = false,
                    cloudUploadSwitchEnabled = false,
                    cloudActionsEnabled = false,
                    isCloudUploadToggling = false,
                    cloudBuyVisible = false,
                    cloudBuyEnabled = false,
                    cloudBuyButtonText = UiText.Resource(R.string.cloud_buy_now),
                    cloudBuyBlockMessage = null,
                    isCloudObsRegionSaving = false
                )
            }) {
                return CloudServiceState.Stale
            }
        }

        // Device info decides whether loading continues. On failure, a refresh that preserves
        // content returns the error and leaves the page untouched. A full load writes the error
        // into cloudManageStatus and clears the cloud fields first.
        val infoResult = cloudRepository.getCloudDeviceInfo(deviceId)
        if (infoResult !is AppResult.Success) {
            val error = infoResult as AppResult.Error
            if (preserveVisibleContent) {
                return CloudServiceState.Error(error.message)
            }
            if (!setStateIfLatest(token) {
                it.copy(
                    showCloudGuide = false,
                    cloudManageStatus = error.message,
                    cloudRecordType = 1,
                    cloudSaveDay = 0,
                    cloudPrice = "",
                    cloudExpireTime = "",
                    cloudPlans = emptyList(),
                    cloudPhase = CloudServicePhase.None,
                    cloudPendingPlanCount = 0,
                    cloudNextPendingBeginTime = "",
                    cloudHasContinuousPendingPlan = false,
                    cloudEstimatedRetentionUntil = "",
                    cloudRemainingServiceDays = null,
                    cloudLocalDownloadCount = 0,
                    cloudUploadEnabled = false,
                    cloudUploadSwitchEnabled = false,
                    cloudActionsEnabled = false,
                    cloudBuyVisible = false,
                    cloudBuyEnabled = false,
                    cloudBuyButtonText = UiText.Resource(R.string.cloud_buy_now),
                    cloudBuyBlockMessage = null
                )
            }) {
                return CloudServiceState.Stale
            }
            return CloudServiceState.Error(error.message)
        }
        val deviceInfo = (infoResult as AppResult.Success).data
        // getCloudDeviceInfo suspends, so the token is checked again before the next repository
        // calls.
        if (!loadScheduler.isLatest(token)) return CloudServiceState.Stale
        // A failure while counting downloaded videos counts as 0, so the page still loads.
        val downloadedCount = runCatching {
            cloudRepository.listDownloadedCloudVideos(deviceId).size
        }.getOrDefault(0)
        val supportService = deviceInfo.isSupportService
        // Unsupported device: the guide shows, actions and the switch are disabled, and the buy
        // button is visible but blocked by the not-supported message. The stored region and the
        // downloaded count are still shown.
        if (!supportService) {
            val persistedRegion = cloudRepository.getCloudObsRegion(deviceId)
            if (!loadScheduler.isLatest(token)) return CloudServiceState.Stale
            if (!setStateIfLatest(token) {
                it.copy(
                    showCloudGuide = true,
                    cloudManageVisible = false,
                    cloudManageStatus = UiText.Resource(R.string.cloud_manage_status_not_supported),
                    cloudRecordType = 1,
                    cloudSaveDay = 0,
                    cloudPrice = "",
                    cloudExpireTime = "",
                    cloudPlans = emptyList(),
                    cloudPhase = CloudServicePhase.Unsupported,
                    cloudPendingPlanCount = 0,
                    cloudNextPendingBeginTime = "",
                    cloudHasContinuousPendingPlan = false,
                    cloudEstimatedRetentionUntil = "",
                    cloudRemainingServiceDays = null,
                    cloudLocalDownloadCount = downloadedCount,
                    cloudUploadEnabled = false,
                    cloudUploadSwitchEnabled = false,
                    cloudActionsEnabled = false,
                    cloudBuyVisible = true,
                    cloudBuyEnabled = true,
                    cloudBuyButtonText = UiText.Resource(R.string.cloud_buy_now),
                    cloudBuyBlockMessage = UiText.Resource(R.string.cloud_not_support),
                    cloudObsRegion = persistedRegion,
                    isCloudObsRegionSaving = false
                )
            }) {
                return CloudServiceState.Stale
            }
            return CloudServiceState.NotSupported
        }

        // Index and history are fetched one after the other, with a token check after each. The
        // load fails only when both fail, and then it uses the index message.
        val indexResult = cloudRepository.getCloudIndex(deviceId)
        if (!loadScheduler.isLatest(token)) return CloudServiceState.Stale
        val logResult = if (!bypassNestedCache) {
            cloudRepository.loadCloudServiceHistory(deviceId)
        } else {
            cloudRepository.refreshCloudServiceHistory(deviceId)
        }
        if (!loadScheduler.isLatest(token)) return CloudServiceState.Stale

        if (indexResult is AppResult.Error && logResult is AppResult.Error) {
            return CloudServiceState.Error(indexResult.message)
        }

        // A failed side counts as missing, either a null index or an empty history, and the
        // resolver works from whatever remains.
        val cloudIndex = (indexResult as? AppResult.Success)?.data
        val logs = (logResult as? AppResult.Success)?.data ?: emptyList()
        val snapshot = CloudServiceStateResolver.resolve(
            deviceInfo = deviceInfo,
            cloudIndex = cloudIndex,
            history = logs,
            localDownloadCount = downloadedCount,
            nowMillis = nowProvider()
        )
        val currentPlan = snapshot.currentPlan
        // stableKey is the orderId, or a type:recordType:beginTime:endTime composite when orderId
        // is blank. The price comes from the index, not from the plan.
        val planUiModel = currentPlan?.let {
            CloudManagePlanUi(
                stableKey = it.orderId.ifBlank {
                    "${it.type}:${it.recordType}:${it.beginTime}:${it.endTime}"
                },
                type = it.type,
                recordType = it.recordType,
                price = cloudIndex?.price.orEmpty(),
                saveDay = it.saveDay,
                beginTime = it.beginTime,
                expireTime = it.endTime
            )
        }

        // Active, Retention and Pending show the management panel and return Opened. None and
        // Expired show the guide and return NotOpened.
        val previewAvailable = snapshot.phase == CloudServicePhase.Active ||
            snapshot.phase == CloudServicePhase.Retention ||
            snapshot.phase == CloudServicePhase.Pending
        val hasCloudOpened = previewAvailable
        val statusText = when (snapshot.phase) {
            CloudServicePhase.Active -> UiText.Resource(R.string.cloud_manage_status_opened)
            CloudServicePhase.Retention -> UiText.Resource(R.string.cloud_manage_status_retention)
            CloudServicePhase.Pending -> UiText.Resource(R.string.cloud_manage_status_pending)
            CloudServicePhase.Unsupported -> UiText.Resource(R.string.cloud_manage_status_not_supported)
            CloudServicePhase.None,
            CloudServicePhase.Expired -> UiText.Resource(R.string.cloud_manage_status_not_opened)
        }
        // There is no token check after this read, but the setStateIfLatest below still drops the
        // write if the request is stale.
        val cloudObsRegion = cloudRepository.getCloudObsRegion(deviceId)
        // Upload value, switch mutability and action availability come straight from the snapshot.
        // The buy label is buy-now for None or Expired, and renew-now for every other phase.
        if (!setStateIfLatest(token) {
            it.copy(
                showCloudGuide = !hasCloudOpened,
                cloudManageVisible = hasCloudOpened,
                cloudManageStatus = statusText,
                cloudRecordType = planUiModel?.recordType ?: 1,
                cloudSaveDay = planUiModel?.saveDay ?: 0,
                cloudPrice = planUiModel?.price ?: "",
                cloudExpireTime = planUiModel?.expireTime ?: "",
                cloudPlans = listOfNotNull(planUiModel),
                cloudPhase = snapshot.phase,
                cloudPendingPlanCount = snapshot.pendingPlanCount,
                cloudNextPendingBeginTime = snapshot.nextPendingBeginTime,
                cloudHasContinuousPendingPlan = snapshot.hasContinuousPendingPlan,
                cloudEstimatedRetentionUntil = snapshot.estimatedRetentionUntil,
                cloudRemainingServiceDays = snapshot.remainingServiceDays,
                cloudLocalDownloadCount = snapshot.localDownloadCount,
                cloudUploadEnabled = snapshot.uploadEnabled,
                cloudUploadSwitchEnabled = snapshot.uploadMutable,
                cloudActionsEnabled = snapshot.cloudActionsEnabled,
                cloudBuyVisible = true,
                cloudBuyEnabled = true,
                cloudBuyButtonText = when (snapshot.phase) {
                    CloudServicePhase.None,
                    CloudServicePhase.Expired -> UiText.Resource(R.string.cloud_buy_now)
                    else -> UiText.Resource(R.string.cloud_buy_renew_now)
                },
                cloudBuyBlockMessage = null,
                cloudObsRegion = cloudObsRegion,
                isCloudObsRegionSaving = false
            )
        }) {
            return CloudServiceState.Stale
        }
        return if (previewAvailable) CloudServiceState.Opened else CloudServiceState.NotOpened
    }

    // Outcomes of one load. Opened, NotOpened and NotSupported end with success flags. Error
    // carries the message for the page and the toast. Stale means a newer request superseded this
    // one and nothing more should be written.
    private sealed interface CloudServiceState {
        object Opened : CloudServiceState
        object NotOpened : CloudServiceState
        object NotSupported : CloudServiceState
        object Stale : CloudServiceState
        data class Error(val message: UiText) : CloudServiceState
    }

    // Result of resolveDeviceSelection: the chosen id, null when no device exists, and the list
    // the switcher shows.
    private data class DeviceSelection(
        val selectedDeviceId: String?,
        val deviceOptions: List<CloudStorageDeviceOption>
    )

    // Settings of one submitted load. bypassCache, useRefreshIndicator and a non-null
    // forcedDeviceId each rule out cache reuse and force the history refresh.
    private data class CloudStorageLoadRequest(
        val reason: PageRefreshReason,
        val showLoading: Boolean,
        val useRefreshIndicator: Boolean,
        val bypassCache: Boolean,
        val forcedDeviceId: String? = null
    )

    // Passes its arguments through unchanged, with the same defaults as the view model. create
    // returns a CloudStorageViewModel cast to T, whatever modelClass was requested.
    class Factory(
        private val deviceId: String,
        private val entry: String,
        private val owner: UiEvent.TopLevelTabOwner,
        private val cloudRepository: CloudRepository,
        private val deviceRepository: DeviceRepository? = null,
        private val operatePrefs: MediaOperatePrefs? = null,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CloudStorageViewModel(
                deviceId = deviceId,
                entry = entry,
                owner = owner,
                cloudRepository = cloudRepository,
                deviceRepository = deviceRepository,
                operatePrefs = operatePrefs,
                cloudRefreshInvalidationStore = cloudRefreshInvalidationStore,
                nowProvider = nowProvider
            ) as T
        }
    }
}
