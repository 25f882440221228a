/*
 * Drives the device list screen: it loads saved devices, builds display rows for them, checks each
 * device's reachability and keeps the rows current as results, network changes and user actions
 * arrive. A load starts a status refresh, which runs in waves (visible devices, then stale
 * offscreen ones, then after a delay fresh ones), and then a one-off LAN search that saves newly
 * found devices. Every wave stamps its work with statusRefreshGeneration, so updates from a
 * superseded refresh are dropped. Row changes go through setState on DeviceUiState, and most edits
 * re-sort rows with sortDeviceRowsForHome. Status snapshots also arrive from the repository's
 * observed stream and merge by timestamp.
 */
package com.pelvivio.look_cam.ui.device

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.device.DeviceUsageStore
import com.pelvivio.look_cam.datasource.device.NoopDeviceUsageStore
import com.pelvivio.look_cam.ppcs.session.PpcsSessionManager
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import kotlinx.coroutines.flow.collectLatest
import kotlin.jvm.internal.Ref
import com.pelvivio.look_cam.ppcs.protocol.PpcsTypedCommandResult
import com.pelvivio.look_cam.ppcs.protocol.session.PpcsTimeFlagRequest
import com.pelvivio.look_cam.ppcs.protocol.session.timeFlag
import com.pelvivio.look_cam.ppcs.session.PpcsSessionAcquireResult
import com.pelvivio.look_cam.ppcs.session.PpcsSessionConnectRequest
import com.pelvivio.look_cam.ppcs.session.PpcsSessionPurpose
import com.pelvivio.look_cam.repository.device.isSuccess
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.withContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import com.pelvivio.look_cam.repository.device.DeviceStatusCheckSource
import com.pelvivio.look_cam.repository.device.DeviceStatusFreshness
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.sync.Semaphore
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

/**
 * The defaults let the model run with no usage store, review tracker or logger. nowProvider,
 * statusRefreshDispatcher and statusRequestTimeoutMs control time, threading and the per-request
 * timeout used by loadStatusSnapshot. When preloadedDevices is non-null, the first auto load shows
 * those devices instead of calling repository.loadDevices(). When autoLoad is false, nothing loads
 * until refresh() or reload() is called, although the observed-status stream is still collected.
 */
class DeviceViewModel(
    internal val repository: DeviceRepository,
    internal val lanSearchRepository: LanSearchRepository,
    private val sessionManager: PpcsSessionManager,
    private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
    internal val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    internal val nowProvider: () -> Long = { System.currentTimeMillis() },
    internal val statusRefreshDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val statusRequestTimeoutMs: Long = DEVICE_STATUS_REQUEST_TIMEOUT_MS,
    internal val logger: Logger = NoOpDeviceViewModelLogger,
    private val preloadedDevices: List<Device>? = null,
    autoLoad: Boolean = true
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {

    // Full loads (refresh, reload, list changes) share refreshAction, and loadDevices passes it to
    // launchSingleFlightCatching.
    private val refreshAction = SingleFlightAction()
    // Time-flag commands go through timeFlagAction, which is kept separate from refreshAction, so
    // a time-flag command and a list load are gated independently.
    private val timeFlagAction = SingleFlightAction()

    // This holds the job of the most recent status refresh. loadDevices, deleteAllDevices,
    // onCleared and any replacing refresh cancel it.
    private var statusJob: Job? = null
    private var observedStatusJob: Job? = null
    private var lanImportJob: Job? = null
    // This is set the first time runLanImport runs. After that, only a forced import (pull to
    // refresh) searches the LAN again.
    private var hasAttemptedLanAutoImport: Boolean = false
    // This is the last visible list range reported by the UI, or null when the UI reported an
    // invalid one. It decides which devices count as visible priority in a refresh plan.
    private var visibleDeviceRange: IntRange? = null
    // This maps device id to the time it was last previewed. It is reloaded from deviceUsageStore
    // on each load, updated in memory by recordPreviewUsage, and read when rows are built.
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    // This counter rises by one for each refresh that replaces the previous one. The *IfCurrent
    // helpers compare a captured value against it, so when generation 3 starts, late writes tagged
    // 2 are ignored. It is @Volatile because it is read from status work that runs on other
    // threads.
    @Volatile
    internal var statusRefreshGeneration: Long = 0L

    init {
        // Collection starts before any load, so snapshots the repository records while the first
        // load runs can still reach the rows.
        observeObservedStatuses()
        if (autoLoad) {
            if (preloadedDevices == null) {
                loadDevices(
                    isRefresh = false,
                    forceLanImport = false,
                    statusRefreshReason = StatusRefreshReason.InitialAutoLoad
                )
            } else {
                // The preloaded path runs inside launchCatching rather than the single-flight
                // gate, so it does not hold refreshAction.
                launchCatching {
                    bootstrapWithPreloadedDevices(preloadedDevices)
                }
            }
        }
    }

    // If rows are already shown, they stay visible with every spinner phase reset to Idle and no
    // error flag. Only an empty list turns into the error state with the generic refresh-failed
    // message.
    public override fun onUnhandledException(t: Throwable) {
        setState {
            copy(
                isLoading = false,
                isRefreshing = false,
                isError = devices.isEmpty(),
                errorMessage = if (devices.isEmpty()) UiText.Resource(R.string.global_refresh_failed) else null,
                devices = if (devices.isEmpty()) devices else devices.withIdleStatusPhases()
            )
        }
    }

    // Pull to refresh shows the refreshing indicator, forces a new LAN search even if one already
    // ran, and uses the manual reason for the first wave. It returns the Job? that
    // launchSingleFlightCatching hands back.
    fun refresh(): Job? = loadDevices(
        isRefresh = true,
        forceLanImport = true,
        statusRefreshReason = StatusRefreshReason.ManualPullToRefresh
    )

    // This is a quiet reload. It shows the loading state only when the list is empty and does not
    // force a LAN search.
    fun reload(): Job? = loadDevices(
        isRefresh = false,
        forceLanImport = false,
        statusRefreshReason = StatusRefreshReason.Default
    )

    // The changed ids are trimmed and deduplicated. buildStatusRefreshPlan then re-checks only
    // those devices, or the stale visible ones when the set is empty.
    fun reloadAfterDeviceListChanged(changedDeviceIds: Collection<String>): Job? = loadDevices(
        isRefresh = false,
        forceLanImport = false,
        statusRefreshReason = StatusRefreshReason.DeviceListChanged(normalizeDeviceIds(changedDeviceIds))
    )

    // This reloads the whole list from the repository but touches only the requested rows that
    // exist both on screen and in the result. Alias and thumbnail path come from the repository,
    // status fields stay as the row has them, and thumbnailVersion is recomputed from the file's
    // modification time by updateDeviceRow's default. A load error is ignored without any event.
    fun refreshThumbnailsOnly(deviceIds: Collection<String>) {
        val targetIds = normalizeDeviceIds(deviceIds)
        if (targetIds.isEmpty()) return

        viewModelScope.launch(statusRefreshDispatcher) {
            val currentRowsById = uiState.value.devices.associateBy { it.deviceId }
            when (val nextDevices = repository.loadDevices()) {
                is AppResult.Success -> {
                    val nextDevicesById = nextDevices.data.associateBy { it.deviceId }
                    targetIds.forEach { deviceId ->
                        val row = currentRowsById[deviceId] ?: return@forEach
                        val device = nextDevicesById[deviceId] ?: return@forEach
                        updateDeviceRow(
                            deviceId = deviceId,
                            status = row.resolvedStatus,
                            alias = device.alias,
                            thumbnailPath = device.thumbnailPath,
                            isFourGDevice = row.isFourGDevice,
                            supportsTimeFlag = row.supportsTimeFlag,
                            timeStatus = row.timeStatus,
                            statusUpdatedAtMs = row.statusUpdatedAtMs,
                            sortAfterUpdate = false
                        )
                    }
                    // Rows are re-sorted once after all updates.
                    setState { val state = this
                        // The state object is kept when the order is unchanged, so no new state is
                        // emitted for nothing.
                        val sortedDevices = sortDeviceRowsForHome(state.devices)
                        if (sortedDevices == state.devices) state else state.copy(devices = sortedDevices)
                    }
                }

                is AppResult.Error -> Unit
            }
        }
    }

    fun refreshVisibleStaleDevicesOnNetworkRecovery() {
        refreshVisibleStaleDevicesForNetworkReason(StatusRefreshReason.NetworkRecovery)
    }

    fun refreshVisibleStaleDevicesOnNetworkChange() {
        refreshVisibleStaleDevicesForNetworkReason(StatusRefreshReason.NetworkChanged)
    }

    fun refreshVisibleStaleDevicesOnNetworkLost() {
        refreshVisibleStaleDevicesForNetworkReason(StatusRefreshReason.NetworkLost)
    }

    // This does nothing while a load or refresh is running or the list is empty, because those
    // paths start their own status refresh. Devices are rebuilt from the current rows, so the plan
    // uses the statuses and timestamps shown now. The refresh replaces any earlier one (a new
    // generation) but does not clear isRefreshing.
    private fun refreshVisibleStaleDevicesForNetworkReason(reason: StatusRefreshReason) {
        val state = uiState.value
        val devices = if (state.devices.isEmpty() || state.isLoading || state.isRefreshing) {
            emptyList()
        } else {
            state.devices.map { it.toDevice() }
        }
        if (devices.isEmpty()) return
        refreshDeviceStatuses(
            devices = devices,
            replaceExisting = true,
            finishRefreshAfterVisibleWave = false,
            reason = reason
        )
    }

    fun onVisibleRangeChanged(firstVisibleIndex: Int, lastVisibleIndex: Int) {
        // Reversed or negative indices are stored as null, and resolvePriorityVisibleRange then
        // treats nothing as visible.
        visibleDeviceRange = normalizeVisibleRange(firstVisibleIndex, lastVisibleIndex)
    }

    fun onAddDeviceClick() {
        emitEvent(UiEvent.OpenAddDeviceMenu)
    }

    // The review request is considered only when a non-empty list is shown without error.
    // consumeEligibleRequest decides, using the current time, whether a request is due.
    fun onHomeVisible() {
        val state = uiState.value
        if (state.isLoading || state.isError || state.devices.isEmpty()) {
            return
        }
        val nowMs = nowProvider()
        if (reviewPromptTracker.consumeEligibleRequest(nowMs)) {
            // The event carries a fixed string argument, passed through unchanged.
            emitEvent(UiEvent.RequestInAppReview("com.view.ppcs"))
        }
    }

    fun recordPreviewOpened(deviceId: String) {
        recordPreviewUsage(deviceId)
    }

    // Blank ids are ignored. The timestamp is applied in three places: the in-memory map, the
    // matching row (which re-sorts the list when the value changed), and the store on the status
    // dispatcher, where write failures are swallowed.
    private fun recordPreviewUsage(deviceId: String) {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) return
        val nowMs = nowProvider()
        // Keep only the most recently previewed devices.
        val nextPreviewTimes = (lastPreviewAtByDevice + (normalizedId to nowMs)).entries
            .sortedByDescending { it.value }
            .take(MAX_LAST_PREVIEW_TIME_ENTRIES)
            .associate { it.key to it.value }
        lastPreviewAtByDevice = nextPreviewTimes
        setState { val state = this
            var changed = false
            val updatedDevices = state.devices.map { row ->
                if (row.deviceId == normalizedId && row.lastPreviewAtMs != nowMs) {
                    changed = true
                    row.copy(lastPreviewAtMs = nowMs)
                } else {
                    row
                }
            }
            if (changed) state.copy(devices = sortDeviceRowsForHome(updatedDevices)) else state
        }
        viewModelScope.launch(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.writeLastPreviewTimes(nextPreviewTimes) }
        }
    }

    // The result is computed inside setState and read back after it, so callers must act on the
    // returned Boolean and not on the state they observed earlier.
    fun beginPreviewEntry(deviceId: String): Boolean {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) return false
        var accepted = false
        // The entry is marked in flight unless one is already blocking. The result is true only
        // when a row with the trimmed id exists and the entry was not blocked.
        setState { val state = this
            if (state.devices.none { it.deviceId == normalizedId }) {
                accepted = false
                return@setState state
            }
            // A BooleanRef carries the outcome of beginPreviewEntryUpdate out of the state lambda,
            // because that lambda can only return the new state.
            val pending = Ref.BooleanRef()
            val next = beginPreviewEntryUpdate(pending, normalizedId, state)
            accepted = pending.element
            next
        }
        return accepted
    }

    private fun beginPreviewEntryUpdate(
        pendingStatusRefresh: Ref.BooleanRef,
        deviceId: String,
        row: DeviceUiState,
    ): DeviceUiState {
        // When the state reports that preview entry is blocked, the state is returned unchanged
        // and the flag stays false.
        if (row.isPreviewEntryBlocked) {
            return row
        }
        pendingStatusRefresh.element = true
        return row.copy(previewEntryInFlightDeviceId = deviceId)
    }


    fun finishPreviewEntry(deviceId: String? = null) {
        // With a null or blank id, any in-flight entry is cleared. With an id, only a matching
        // in-flight entry is cleared, so a late finish for another device cannot release the
        // current entry.
        val targetDeviceId = deviceId.orEmpty().trim()
        setState {
            val currentInFlight = previewEntryInFlightDeviceId
            if (currentInFlight.isNullOrBlank()) {
                return@setState this
            }
            if (targetDeviceId.isNotBlank() && targetDeviceId != currentInFlight) {
                return@setState this
            }
            copy(previewEntryInFlightDeviceId = null)
        }
    }


    fun markPreviewStatusCheckStartedIfNeeded(
        deviceId: String,
        currentStatusUpdatedAtMs: Long,
    ) {
        // When the row's status is still fresh per DeviceStatusFreshness, the row is left as it
        // is. Otherwise it shows PreviewChecking, which displays as Connecting until
        // markPreviewStatusCheckFinished sets it back to Idle.
        if (isCurrentStatusFresh(currentStatusUpdatedAtMs)) {
            return
        }
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.PreviewChecking)
    }


    // This is used for repository snapshots and may run off the main thread from the collector. A
    // row changes only when shouldApplyObservedSnapshot accepts the snapshot, and the list is
    // re-sorted only if at least one row changed.
    fun applyObservedStatus(deviceId: String, snapshot: DeviceStatusSnapshot) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            return
        }
        setState {
            var changed = false
            val nextRows = devices.map { row ->
                if (row.deviceId != normalizedDeviceId) {
                    return@map row
                }
                if (!shouldApplyObservedSnapshot(row, snapshot)) {
                    return@map row
                }
                changed = true
                val resolvedStatus = snapshot.toAccessValidationStatus()
                // An in-progress reconnect or wave refresh keeps its spinner phase, because the
                // operation that set it will clear it. A PreviewChecking row becomes Idle once an
                // accepted snapshot arrives.
                val nextPhase = when (row.statusPhase) {
                    DeviceRowStatusPhase.Reconnecting -> DeviceRowStatusPhase.Reconnecting
                    DeviceRowStatusPhase.Refreshing -> DeviceRowStatusPhase.Refreshing
                    else -> DeviceRowStatusPhase.Idle
                }
                row.toResolvedStatusRowUi(
                    resolvedStatus = resolvedStatus,
                    statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                    isFourGDevice = snapshot.isFourGDevice,
                    supportsTimeFlag = snapshot.supportsTimeFlag,
                    timeStatus = snapshot.timeStatus,
                    statusPhase = nextPhase,
                )
            }
            if (!changed) {
                return@setState this
            }
            copy(devices = sortDeviceRowsForHome(nextRows))
        }
    }


    private fun observeObservedStatuses() {
        observedStatusJob?.cancel()
        observedStatusJob = viewModelScope.launch(statusRefreshDispatcher) {
            // collectLatest cancels the loop over an earlier emission when a newer one arrives, so
            // only the latest set of id and snapshot pairs is applied in full.
            repository.observedStatuses.collectLatest { observed ->
            observed.forEach { (deviceId, snapshot) ->
                applyObservedStatus(deviceId, snapshot)
            }
            }
        }
    }


    // The id is matched exactly here, without trimming. A null status keeps the row's status and
    // timestamp and only clears the phase. A non-null status is stamped with the current time.
    fun markPreviewStatusCheckFinished(deviceId: String, status: DeviceStatus?) {
        setState {
            var changed = false
            val nextRows = devices.map { row ->
                if (row.deviceId != deviceId) {
                    return@map row
                }
                changed = true
                row.toResolvedStatusRowUi(
                    resolvedStatus = status ?: row.resolvedStatus,
                    statusUpdatedAtMs = if (status != null) nowProvider() else row.statusUpdatedAtMs,
                    statusPhase = DeviceRowStatusPhase.Idle,
                )
            }
            if (!changed) {
                return@setState this
            }
            copy(devices = sortDeviceRowsForHome(nextRows))
        }
    }


    fun onSettingsClick(deviceId: String) {
        emitEvent(UiEvent.OpenDeviceDetail(deviceId))
    }


    fun onRemoteSettingsClick(deviceId: String) {
        emitEvent(UiEvent.OpenDeviceSettings(deviceId))
    }


    fun onCloudClick(deviceId: String) {
        emitEvent(UiEvent.OpenCloudStorage(deviceId, "device"))
    }


    // The row captured before launching supplies alias, thumbnail and its previous status, so
    // later edits to that row are not seen by this call. The row shows Reconnecting until
    // updateDeviceRow or applyStatusCorrection rebuilds it with the Idle phase.
    fun reconnectDevice(deviceId: String) {
        val device = uiState.value.devices.firstOrNull { it.deviceId == deviceId } ?: return
        updateDeviceRowPhase(deviceId, DeviceRowStatusPhase.Reconnecting)
        launchCatching {
            when (val result = repository.refreshDeviceStatusWithSource(deviceId)) {
                is AppResult.Success -> {
                    val snapshot = result.data.snapshot
                    val status = snapshot.toAccessValidationStatus()
                    updateDeviceRow(
                        deviceId = deviceId,
                        status = status,
                        alias = device.alias,
                        thumbnailPath = device.thumbnailPath,
                        isFourGDevice = snapshot.isFourGDevice,
                        supportsTimeFlag = snapshot.supportsTimeFlag,
                        timeStatus = snapshot.timeStatus,
                        statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                        thumbnailVersion = device.thumbnailVersion,
                    )
                    // The toast names the device when the new status is Offline, using its id if
                    // the alias is blank. Any other status shows its plain status text.
                    emitEvent(UiEvent.Toast(status.toOperationStatusUiText(device.alias, device.deviceId)))
                }

                is AppResult.Error -> {
                    // On failure, Online and Connecting become Offline, error statuses stay as
                    // they are, and the timestamp becomes now.
                    applyStatusCorrection(
                        deviceId = deviceId,
                        fallbackStatus = device.resolvedStatus.toFailureFallbackStatus(),
                        preserveTimestamp = false,
                    )
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_refresh_failed)))
                }
            }
        }
    }


    fun deleteDevice(deviceId: String) {
        launchCatching {
            when (val result = repository.deleteDevice(deviceId)) {
                is AppResult.Success -> {
                    // The row is removed only after the repository confirms. The status job keeps
                    // running, and any later update for the removed id finds no row and changes
                    // nothing.
                    setState {
                        copy(devices = devices.filterNot { it.deviceId == deviceId })
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_success)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }


    fun deleteAllDevices() {
        // The status job is cancelled before the delete starts, so no status work continues for
        // rows that are about to disappear.
        statusJob?.cancel()
        launchCatching {
            when (val result = repository.deleteAllDevices()) {
                is AppResult.Success -> {
                    setState {
                        copy(devices = emptyList())
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_delete_all_success)))
                }

                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * 发送时间标志。
     */
    fun sendTimeFlag(deviceId: String) {
        // The row is read before launch, so the toggle is based on the status shown at the time of
        // the tap. The command is tried first on any existing session. Only a NotConnected result
        // opens a config session with the stored password, and every other failure ends with a
        // failed toast.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        val row = uiState.value.devices.firstOrNull { it.deviceId == normalizedDeviceId }
        viewModelScope.launchSingleFlight(action = timeFlagAction) {
            // The quick path has no device-reported value to fall back on, so a row status of 0
            // toggles from the default baseline 2 and sends 1.
            val nextTimeStatus = resolveNextTimeFlagStatus(
                currentTimeStatus = row?.timeStatus ?: 0,
                fallbackTimeStatus = 0
            )
            val quickResult = sessionManager.timeFlag(
                virtualDeviceId = normalizedDeviceId,
                request = PpcsTimeFlagRequest(nextTimeStatus)
            )
            if (quickResult is PpcsTypedCommandResult.Success && quickResult.value.isSuccess()) {
                syncTimeFlagState(
                    deviceId = normalizedDeviceId,
                    supportsTimeFlag = row?.supportsTimeFlag ?: true,
                    timeStatus = nextTimeStatus,
                    resolvedStatus = DeviceStatus.Online
                )
                emitEvent(
                    UiEvent.Toast(
                        UiText.Resource(R.string.global_operation_succeed)
                    )
                )
                return@launchSingleFlight
            }
            if (quickResult !is PpcsTypedCommandResult.NotConnected) {
                emitEvent(
                    UiEvent.Toast(
                        UiText.Resource(R.string.global_operation_failed)
                    )
                )
                return@launchSingleFlight
            }
            // No live session: open a config session with the stored password and retry there.
            val detail = when (val loadResult = repository.loadDeviceDetail(normalizedDeviceId)) {
                is AppResult.Error -> {
                    emitEvent(UiEvent.Toast(loadResult.message))
                    return@launchSingleFlight
                }

                is AppResult.Success -> loadResult.data
            }
            when (
                val acquire = sessionManager.acquireSession(
                    request = PpcsSessionConnectRequest(
                        virtualDeviceId = normalizedDeviceId,
                        password = detail.password
                    ),
                    purpose = PpcsSessionPurpose.Config
                )
            ) {
                is PpcsSessionAcquireResult.Success -> {
                    val lease = acquire.lease
                    // The lease is closed in finally, so it is also released on the
                    // unsupported-device early return and if the command throws.
                    try {
                        val response = lease.loginResponse
                        if (!response.supportsTimeFlag) {
                            emitEvent(
                                UiEvent.Toast(
                                    UiText.Resource(R.string.device_time_flag_not_supported)
                                )
                            )
                            return@launchSingleFlight
                        }
                        val localTimeStatus = row?.timeStatus ?: 0
                        // A device-reported 0 is treated as unknown and replaced by the local
                        // value. For example, local 0 and device 1 give a baseline of 1, so 2 is
                        // sent.
                        val deviceTimeStatus = response.timeStatus.takeIf { it != 0 } ?: localTimeStatus
                        val sessionTimeStatus = resolveNextTimeFlagStatus(
                            currentTimeStatus = localTimeStatus,
                            fallbackTimeStatus = deviceTimeStatus
                        )
                        val sessionResult = sessionManager.timeFlag(
                            virtualDeviceId = normalizedDeviceId,
                            request = PpcsTimeFlagRequest(sessionTimeStatus)
                        )
                        if (sessionResult is PpcsTypedCommandResult.Success && sessionResult.value.isSuccess()) {
                            syncTimeFlagState(
                                deviceId = normalizedDeviceId,
                                supportsTimeFlag = true,
                                timeStatus = sessionTimeStatus,
                                resolvedStatus = DeviceStatus.Online
                            )
                            emitEvent(
                                UiEvent.Toast(
                                    UiText.Resource(R.string.global_operation_succeed)
                                )
                            )
                        } else {
                            emitEvent(
                                UiEvent.Toast(
                                    UiText.Resource(R.string.global_operation_failed)
                                )
                            )
                        }
                    } finally {
                        // Failures while closing the lease are ignored.
                        runCatching { lease.close() }
                    }
                }

                is PpcsSessionAcquireResult.Failure -> {
                    // The failure's session state selects the toast. Password, id, denial, limit
                    // and offline states map to the matching device status texts, and anything
                    // else gets the generic failed text.
                    emitEvent(
                        UiEvent.Toast(
                            acquire.state.toOperationStatusUiText(
                                alias = detail.alias,
                                deviceId = detail.deviceId
                            )
                        )
                    )
                }
            }
        }
    }

    // Toggles between time status 1 and 2; a status outside those falls back, then defaults to 2.
    private fun resolveNextTimeFlagStatus(
        currentTimeStatus: Int,
        fallbackTimeStatus: Int,
    ): Int {
        // For example, current 1 sends 2 and current 2 sends 1. Current 0 with fallback 1 sends 2,
        // and current 0 with fallback 0 uses baseline 2 and sends 1.
        val baseline = when (currentTimeStatus) {
            1,
            2,
            -> currentTimeStatus
            else -> when (fallbackTimeStatus) {
                1,
                2,
                -> fallbackTimeStatus
                else -> 2
            }
        }
        return if (baseline == 1) {
            2
        } else {
            1
        }
    }


    // The row is updated first and the same snapshot is then recorded in the repository with one
    // shared timestamp. If the repository re-emits it through observedStatuses,
    // shouldApplyObservedSnapshot finds no newer timestamp and no differing field, so it is not
    // applied twice.
    private suspend fun syncTimeFlagState(
        deviceId: String,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        resolvedStatus: DeviceStatus,
    ) {
        val observedAtMs = nowProvider()
        updateDeviceRowTimeFlag(
            deviceId = deviceId,
            resolvedStatus = resolvedStatus,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = observedAtMs,
        )
        repository.recordObservedStatus(
            deviceId = deviceId,
            snapshot = DeviceStatusSnapshot(
                status = resolvedStatus,
                isFourGDevice = uiState.value.devices.firstOrNull { it.deviceId == deviceId }?.isFourGDevice ?: false,
                supportsTimeFlag = supportsTimeFlag,
                timeStatus = timeStatus,
                statusUpdatedAtMs = observedAtMs,
            ),
        )
    }


    private fun updateDeviceRowTimeFlag(
        deviceId: String,
        resolvedStatus: DeviceStatus,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
    ) {
        setState { val state = this
            var changed = false
            // Because && binds tighter than ||, a row is skipped when its id differs, or when all
            // four values already match. Only the target row with at least one difference is
            // rebuilt. The row's phase is kept.
            val rows = state.devices.map { row ->
                if (row.deviceId != deviceId ||
                    row.resolvedStatus == resolvedStatus &&
                    row.supportsTimeFlag == supportsTimeFlag &&
                    row.timeStatus == timeStatus &&
                    row.statusUpdatedAtMs == statusUpdatedAtMs
                ) {
                    return@map row
                }
                changed = true
                row.toResolvedStatusRowUi(
                    resolvedStatus = resolvedStatus,
                    statusUpdatedAtMs = statusUpdatedAtMs,
                    isFourGDevice = row.isFourGDevice,
                    supportsTimeFlag = supportsTimeFlag,
                    timeStatus = timeStatus,
                    statusPhase = row.statusPhase,
                )
            }
            if (changed) {
                state.copy(devices = sortDeviceRowsForHome(rows))
            } else {
                state
            }
        }
    }


    // Earlier status and LAN jobs are cancelled first so they cannot write over the new list. The
    // order is load rows, then start status waves, then start the LAN search with the loaded
    // devices as the known set. Failures go to onUnhandledException through
    // loadDevicesFailureHandler.
    private fun loadDevices(
        isRefresh: Boolean,
        forceLanImport: Boolean,
        statusRefreshReason: StatusRefreshReason,
    ): Job? = launchSingleFlightCatching(scope = viewModelScope, action = refreshAction, onError = ::loadDevicesFailureHandler) {
        statusJob?.cancel()
        lanImportJob?.cancel()
        val remoteDevices = loadDevicesInternal(isRefresh = isRefresh)
        refreshDeviceStatuses(
            devices = remoteDevices,
            reason = statusRefreshReason,
        )
        lanImportJob = launchLanImport(
            force = forceLanImport,
            existingDevices = remoteDevices,
        )
    }


    // A failed load is handled like any other unhandled failure of this model.
    private fun loadDevicesFailureHandler(throwable: Throwable) = onUnhandledException(throwable)


    // This follows loadDevicesInternal but takes its devices from the constructor list instead of
    // repository.loadDevices(). That means no load error path exists here, and isError is not
    // reset.
    private suspend fun bootstrapWithPreloadedDevices(devices: List<Device>) {
        val existingRows = uiState.value.devices.associateBy { it.deviceId }
        setState {
            copy(
                isLoading = true,
                isScanning = false,
                errorMessage = null,
            )
        }
        // Preview times must be read before rows are built, because toInitialRowUi reads
        // lastPreviewAtByDevice.
        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }
        val displayedDevices = devices.map { device ->
            device.mergeDisplayedStatus(existingRows[device.deviceId])
        }
        if (displayedDevices.isNotEmpty()) {
            reviewPromptTracker.recordDevicePresent(nowProvider())
        }
        val displayedRows = sortDeviceRowsForHome(
            displayedDevices.map { device ->
                device.toInitialRowUi(existingRows[device.deviceId])
            },
        )
        setState {
            copy(
                isLoading = false,
                isRefreshing = false,
                isScanning = false,
                errorMessage = null,
                devices = displayedRows,
            )
        }
        // Status waves index devices by position against the visible range, so devices are put
        // into on-screen row order first.
        val refreshedDevices = reorderDevicesToDisplayedOrder(
            devices = displayedDevices,
            rows = displayedRows,
        )
        refreshDeviceStatuses(
            devices = refreshedDevices,
            reason = StatusRefreshReason.InitialAutoLoad,
        )
        lanImportJob = launchLanImport(
            force = false,
            existingDevices = refreshedDevices,
        )
    }


    // Existing rows are captured before any state change, so their newer statuses and preview
    // times can be merged into the reloaded devices.
    private suspend fun loadDevicesInternal(isRefresh: Boolean): List<Device> {
        val existingRows = uiState.value.devices.associateBy { it.deviceId }
        if (isRefresh) {
            setState {
                copy(
                    isRefreshing = true,
                    isScanning = false,
                    errorMessage = null,
                )
            }
        } else {
            // A quiet reload over a non-empty list keeps the rows visible and does not show the
            // loading state.
            val currentDevices = uiState.value.devices
            if (currentDevices.isEmpty()) {
                setState {
                    copy(
                        isLoading = true,
                        isScanning = false,
                        errorMessage = null,
                    )
                }
            } else {
                setState {
                    copy(
                        isScanning = false,
                        errorMessage = null,
                    )
                }
            }
        }

        lastPreviewAtByDevice = withContext(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.readLastPreviewTimes() }.getOrDefault(emptyMap())
        }

        return when (val result = repository.loadDevices()) {
            is AppResult.Success -> {
                // mergeDisplayedStatus keeps whichever status is newer, stored or displayed, so a
                // reload does not roll back a fresher check.
                val decoratedDevices = result.data.map { device ->
                    device.mergeDisplayedStatus(existingRows[device.deviceId])
                }
                if (decoratedDevices.isNotEmpty()) {
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                }
                val displayedRows = sortDeviceRowsForHome(
                    decoratedDevices.map { device ->
                        device.toInitialRowUi(existingRows[device.deviceId])
                    },
                )
                setState {
                    copy(
                        isLoading = false,
                        isRefreshing = false,
                        isScanning = false,
                        isError = false,
                        errorMessage = null,
                        devices = displayedRows,
                    )
                }
                reorderDevicesToDisplayedOrder(
                    devices = decoratedDevices,
                    rows = displayedRows,
                )
            }
            is AppResult.Error -> {
                // When rows are shown, a load error only stops the indicators and shows a toast.
                // When the list is empty, it also sets errorMessage but leaves isError unchanged.
                // Either way an empty list is returned, so the caller starts no status waves for
                // it.
                if (uiState.value.devices.isNotEmpty()) {
                    setState {
                        copy(
                            isRefreshing = false,
                            isScanning = false,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                    emptyList()
                } else {
                    setState {
                        copy(
                            isLoading = false,
                            isRefreshing = false,
                            isScanning = false,
                            errorMessage = result.message,
                        )
                    }
                    emitEvent(UiEvent.Toast(result.message))
                    emptyList()
                }
            }
        }
    }


    // 设为加载态。
    private fun devicesLoadingState(state: DeviceUiState): DeviceUiState = state.copy(
        isLoading = true,
        isError = false,
        errorMessage = null
    )


    // 设为刷新态。
    private fun devicesRefreshingState(state: DeviceUiState): DeviceUiState = state.copy(
        isRefreshing = true,
        errorMessage = null
    )


    // 清除错误状态。
    private fun devicesIdleState(state: DeviceUiState): DeviceUiState = state.copy(
        isError = false,
        errorMessage = null
    )


    // 设备列表加载完成后的状态。
    private fun devicesLoadedState(
        preferRefreshing: Boolean,
        devices: List<Device>,
        sortedDevices: List<DeviceRowUi>,
        state: DeviceUiState
    ): DeviceUiState = state.copy(
        isLoading = false,
        isRefreshing = preferRefreshing && devices.isNotEmpty(),
        isError = false,
        errorMessage = null,
        devices = sortedDevices
    )


    // 更新Idle阶段状态。
    private fun withIdlePhasesState(
        state: DeviceUiState,
    ): DeviceUiState = state.copy(
        isLoading = false,
        isRefreshing = false,
        devices = state.devices.withIdleStatusPhases()
    )


    // 更新错误状态。
    private fun devicesErrorState(
        result: AppResult.Error,
        state: DeviceUiState
    ): DeviceUiState = state.copy(
        isLoading = false,
        isRefreshing = false,
        isError = true,
        errorMessage = result.message
    )


    // 在超时内扫描局域网设备，返回新增设备数量；结束时总会停止扫描。
    private suspend fun runLanImport(force: Boolean, existingDevices: List<Device>): Int {
        // The early return repeats launchLanImport's guard, and the flag is set before searching,
        // so an unforced import runs at most once per model. Devices from the search are trimmed
        // and checked against known and already-found ids. Each one is saved, counted and shown
        // before the status refresh runs on them.
        if (!force && hasAttemptedLanAutoImport) return 0
        hasAttemptedLanAutoImport = true
        val existingIds = existingDevices.map { it.deviceId }.toMutableSet()
        val newScannedDevices = mutableListOf<Device>()
        var addedDeviceCount = 0
        try {
            // If the flow is still being collected at 9 s, the search ends there and the devices
            // added so far still get the status refresh and are counted below.
            withTimeoutOrNull(timeMillis = LAN_SCAN_TOTAL_TIMEOUT_MS) {
                lanSearchRepository.searchDevices().collect { scannedDevice ->
                    val trimmedId = scannedDevice.deviceId.trim()
                    // A duplicate id, either already known or found earlier in this scan, is
                    // skipped. Failed saves are also skipped and are not counted.
                    if (!existingIds.add(trimmedId)) return@collect
                    val deviceToSave = scannedDevice.copy(deviceId = trimmedId, status = DeviceStatus.Online)
                    if (repository.addDevice(trimmedId, trimmedId, "123456") !is AppResult.Success) return@collect
                    reviewPromptTracker.recordDevicePresent(nowProvider())
                    // The row appears right away in the Refreshing phase, so it shows Connecting
                    // until its status check completes.
                    appendImportedDeviceRow(deviceToSave)
                    newScannedDevices.add(deviceToSave)
                    addedDeviceCount += 1
                }
            }
            // The current generation is kept (replaceExisting = false), so a refresh started by
            // the surrounding load is not cancelled by this one. isRefreshing is also left alone.
            refreshDeviceStatuses(
                devices = newScannedDevices,
                replaceExisting = false,
                finishRefreshAfterVisibleWave = false,
                reason = StatusRefreshReason.Default
            )
            return addedDeviceCount
        } finally {
            // The search is stopped on every exit, including timeout, errors and cancellation.
            lanSearchRepository.stop()
        }
    }


    // 启动局域网导入，有新增设备时提示；导入失败按 0 处理。
    private fun launchLanImport(force: Boolean, existingDevices: List<Device>): Job? {
        // Returning null here, instead of launching a job that would return 0 at once, keeps
        // lanImportJob from holding a job that does nothing.
        if (!force && hasAttemptedLanAutoImport) return null
        return viewModelScope.launch {
            // runCatching also catches cancellation and errors and turns them into 0, so an
            // interrupted search never shows the success toast.
            val addedCount = runCatching {
                runLanImport(force = force, existingDevices = existingDevices)
            }.getOrDefault(0)
            if (addedCount > 0) {
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_add_success, listOf(addedCount))))
            }
        }
    }


    // 分波次刷新设备状态：先刷新可见优先设备，再刷新屏外过期设备，最后延迟刷新其余设备。
    private fun refreshDeviceStatuses(
        devices: List<Device>,
        replaceExisting: Boolean = true,
        finishRefreshAfterVisibleWave: Boolean = uiState.value.isRefreshing,
        reason: StatusRefreshReason = StatusRefreshReason.Default
    ) {
        // The default for finishRefreshAfterVisibleWave is read when this is called, so a pull to
        // refresh in progress is ended by this refresh. With no devices, only that flag is
        // handled.
        if (devices.isEmpty()) {
            if (finishRefreshAfterVisibleWave) {
                setState { copy(isRefreshing = false) }
            }
            return
        }
        // Replacing refreshes get a new generation, cancel the previous job and clear leftover
        // Refreshing phases. A non-replacing refresh shares the current generation, so its writes
        // are dropped too once a later refresh replaces it.
        val generation = if (replaceExisting) nextStatusRefreshGeneration() else statusRefreshGeneration
        if (replaceExisting) {
            statusJob?.cancel()
            clearRefreshingRowPhases()
        }
        statusJob = viewModelScope.launch {
            val plan = buildStatusRefreshPlan(devices, reason)
            // isRefreshing is cleared in finally, right after the visible wave, even if that wave
            // fails or is cancelled. Offscreen and deferred devices keep updating in the
            // background.
            try {
                refreshStatusWave(
                    devices = plan.visiblePriorityDevices,
                    maxConcurrency = MAX_CONCURRENT_STATUS_REFRESH,
                    forceRefresh = reason.forceFirstWaveRefresh,
                    generation = generation,
                    reason = reason
                )
                applyDeviceRowSortingIfCurrent(generation)
            } finally {
                if (finishRefreshAfterVisibleWave) {
                    finishRefreshingIfCurrent(generation)
                }
            }
            refreshStatusWave(plan.offscreenStale, BACKGROUND_STALE_STATUS_REFRESH_CONCURRENCY, forceRefresh = false, generation = generation, reason = reason)
            applyDeviceRowSortingIfCurrent(generation)
            if (plan.deferredFresh.isNotEmpty()) {
                // Fresh devices wait 1200 ms and then refresh two at a time, so visible and stale
                // checks go first.
                delay(DEFERRED_FRESH_STATUS_REFRESH_DELAY_MS)
                refreshStatusWave(plan.deferredFresh, DEFERRED_FRESH_STATUS_REFRESH_CONCURRENCY, forceRefresh = false, generation = generation, reason = reason)
                applyDeviceRowSortingIfCurrent(generation)
            }
        }
    }


    private fun nextStatusRefreshGeneration(): Long {
        statusRefreshGeneration += 1
        return statusRefreshGeneration
    }


    private fun finishRefreshingIfCurrent(generation: Long) {
        if (generation != statusRefreshGeneration) return
        setState { copy(isRefreshing = false) }
    }


    private fun applyDeviceRowSortingIfCurrent(generation: Long) {
        if (generation != statusRefreshGeneration) return
        setState { val state = this
            val sortedDevices = sortDeviceRowsForHome(state.devices)
            if (sortedDevices == state.devices) state else state.copy(devices = sortedDevices)
        }
    }


    // 按刷新原因把设备分为可见优先、屏外过期与延迟刷新三组。
    private fun buildStatusRefreshPlan(
        devices: List<Device>,
        reason: StatusRefreshReason
    ): StatusRefreshPlan {
        // List-change and network recovery or change reasons check only their target devices, with
        // no background waves. Every other reason, NetworkLost included, sorts all devices into
        // three groups. For example, with ten devices and no reported range, indices 0 to 3 go
        // first if they are stale or the reason forces the first wave, other stale devices go
        // second, and the rest are deferred.
        val nowMs = nowProvider()
        val visiblePriorityRange = resolvePriorityVisibleRange(devices.size)
        if (reason is StatusRefreshReason.DeviceListChanged) {
            val priorityDevices = if (reason.affectedDeviceIds.isEmpty()) {
                devices.filterIndexed { index, device ->
                    visiblePriorityRange?.contains(index) == true &&
                        device.needsImmediateStatusRefresh(nowMs)
                }
            } else {
                // Affected ids are matched against trimmed device ids, whatever their position or
                // freshness.
                devices.filter { it.deviceId.trim() in reason.affectedDeviceIds }
            }
            return StatusRefreshPlan(
                visiblePriorityDevices = priorityDevices,
                offscreenStale = emptyList(),
                deferredFresh = emptyList()
            )
        }
        if (reason == StatusRefreshReason.NetworkRecovery || reason == StatusRefreshReason.NetworkChanged) {
            val priorityDevices = devices.filterIndexed { index, device ->
                visiblePriorityRange?.contains(index) == true &&
                    device.needsImmediateStatusRefresh(nowMs)
            }
            return StatusRefreshPlan(
                visiblePriorityDevices = priorityDevices,
                offscreenStale = emptyList(),
                deferredFresh = emptyList()
            )
        }
        val priorityDevices = mutableListOf<Device>()
        val staleOffscreen = mutableListOf<Device>()
        val deferredFresh = mutableListOf<Device>()
        devices.forEachIndexed { index, device ->
            val isVisiblePriority = visiblePriorityRange?.contains(index) == true
            val needsImmediateRefresh = device.needsImmediateStatusRefresh(nowMs)
            when {
                isVisiblePriority && (reason.forceFirstWaveRefresh || needsImmediateRefresh) -> {
                    priorityDevices += device
                }
                needsImmediateRefresh -> staleOffscreen += device
                else -> deferredFresh += device
            }
        }
        return StatusRefreshPlan(
            visiblePriorityDevices = priorityDevices,
            offscreenStale = staleOffscreen,
            deferredFresh = deferredFresh
        )
    }


    private suspend fun refreshStatusWave(
        devices: List<Device>,
        maxConcurrency: Int,
        forceRefresh: Boolean,
        generation: Long,
        reason: StatusRefreshReason,
    ) {
        if (devices.isEmpty()) return

        // Concurrency is at least 1, so a zero or negative limit still lets the wave run.
        // supervisorScope keeps one failed device from cancelling the others in the wave.
        val semaphore = Semaphore(maxConcurrency.coerceAtLeast(1))
        supervisorScope {
            refreshEachDevice(
                devices = devices,
                semaphore = semaphore,
                generation = generation,
                forceRefresh = forceRefresh,
            )
        }
    }


    // For example, with eight devices and a reported range of 5 to 12, the result is 5 to 7. A
    // range of 9 to 12 gives null, and no device counts as visible. With no reported range, the
    // first four are used: 0 to 3, or 0 to 1 for two devices.
    private fun resolvePriorityVisibleRange(deviceCount: Int): IntRange? {
        if (deviceCount <= 0) return null
        val maxIndex = deviceCount - 1
        val visibleRange = visibleDeviceRange
        if (visibleRange != null) {
            val first = visibleRange.first.coerceAtLeast(0)
            val last = visibleRange.last.coerceAtMost(maxIndex)
            return if (first <= last) {
                IntRange(first, last)
            } else {
                null
            }
        }
        return IntRange(0, minOf(maxIndex, 3))
    }


    // For example, (3, 2) and (-1, 4) both give null. (2, 2) gives a one-item range.
    private fun normalizeVisibleRange(firstVisibleIndex: Int, lastVisibleIndex: Int): IntRange? {
        if (firstVisibleIndex < 0 || firstVisibleIndex > lastVisibleIndex) {
            return null
        }
        return IntRange(firstVisibleIndex, lastVisibleIndex)
    }


    // For example, devices [A, B, C] with rows [C, A] give [C, A, B], because devices without a
    // row keep their original order at the end. If device ids are duplicated, the input list is
    // returned unchanged.
    private fun reorderDevicesToDisplayedOrder(
        devices: List<Device>,
        rows: List<DeviceRowUi>,
    ): List<Device> {
        if (devices.size <= 1 || rows.isEmpty()) return devices
        val deviceMap = LinkedHashMap<String, Device>(maxOf(devices.size, 16))
        devices.forEach { device ->
            deviceMap[device.deviceId] = device
        }
        if (deviceMap.size != devices.size) return devices

        val ordered = ArrayList<Device>(devices.size)
        val consumedIds = HashSet<String>(devices.size)
        rows.forEach { row ->
            val device = deviceMap[row.deviceId] ?: return@forEach
            if (!consumedIds.add(row.deviceId)) return@forEach
            ordered += device
        }
        if (ordered.size == devices.size) {
            return ordered
        }

        devices.forEach { device ->
            if (consumedIds.add(device.deviceId)) {
                ordered += device
            }
        }
        return if (ordered.size == devices.size) ordered else devices
    }


    /**
     * 判断设备是否需要立即发起状态请求。
     *
     * 规则：
     * 1. `Connecting` 代表探测结果尚未稳定，应该立即复查；
     * 2. 其余状态只要 `statusUpdatedAtMs` 不再新鲜，就需要刷新。
     */
    private fun Device.needsImmediateStatusRefresh(nowMs: Long): Boolean {
        if (status == DeviceStatus.Connecting) {
            return true
        }
        return !isCurrentStatusFresh(
            statusUpdatedAtMs = statusUpdatedAtMs,
            nowMs = nowMs,
        )
    }


    private fun normalizeDeviceIds(deviceIds: Collection<String>): Set<String> {
        return deviceIds
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toSet()
    }


    // nowMs defaults to a fresh read of nowProvider on each call, unless buildStatusRefreshPlan
    // passes one shared value.
    private fun isCurrentStatusFresh(
        statusUpdatedAtMs: Long,
        nowMs: Long = nowProvider(),
    ): Boolean {
        return DeviceStatusFreshness.isFresh(
            statusUpdatedAtMs = statusUpdatedAtMs,
            nowMs = nowMs,
        )
    }


    // The fetch runs as a separate viewModelScope async, not as a child of the caller. On timeout
    // or caller cancellation it is cancelled explicitly so it does not keep running. A forced
    // check that fails becomes a fresh-check Offline fallback stamped now, and an unforced one
    // falls back to the cached values.
    internal suspend fun loadStatusSnapshot(
        device: Device,
        forceRefresh: Boolean,
    ): DeviceStatusResult {
        return viewModelScope.async(statusRefreshDispatcher) {
            fetchDeviceStatus(
                device = device,
                forceRefresh = forceRefresh,
            )
        }.let { deferred ->
            try {
                withTimeoutOrNull(statusRequestTimeoutMs) {
                    deferred.await()
                } ?: run {
                    logger.w(
                        "DeviceViewModel",
                        "statusRefresh.timeout device=${device.deviceId} forceRefresh=$forceRefresh timeoutMs=$statusRequestTimeoutMs",
                    )
                    // With the default 12000 ms limit, a forced check with no answer after 12 s is
                    // recorded as Offline (unless the status is an error status) at the current
                    // time. An unforced one keeps its last known status and timestamp.
                    deferred.cancel()
                    if (forceRefresh) {
                        DeviceStatusResult(
                            snapshot = device.toFailureFallbackSnapshot(nowProvider()),
                            source = DeviceStatusCheckSource.FreshCheck,
                        )
                    } else {
                        DeviceStatusResult(
                            snapshot = device.toLastKnownFallbackSnapshot(),
                            source = DeviceStatusCheckSource.Cache,
                        )
                    }
                }
            } catch (throwable: Throwable) {
                // Cancellation is rethrown after stopping the fetch, so a cancelled wave ends
                // instead of writing fallback statuses.
                if (throwable is CancellationException) {
                    deferred.cancel()
                    throw throwable
                }
                logger.w(
                    "DeviceViewModel",
                    "statusRefresh.exception device=${device.deviceId} forceRefresh=$forceRefresh",
                    throwable,
                )
                if (forceRefresh) {
                    DeviceStatusResult(
                        snapshot = device.toFailureFallbackSnapshot(nowProvider()),
                        source = DeviceStatusCheckSource.FreshCheck,
                    )
                } else {
                    DeviceStatusResult(
                        snapshot = device.toLastKnownFallbackSnapshot(),
                        source = DeviceStatusCheckSource.Cache,
                    )
                }
            }
        }
    }


    // All five fields are copied unchanged, including the old timestamp, so the row can still
    // count as stale later.
    internal fun Device.toLastKnownFallbackSnapshot(): DeviceStatusSnapshot {
        return DeviceStatusSnapshot(
            status = status,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
        )
    }


    /**
     * 请求失败或超时时的兜底快照。
     *
     * - `Online`、`Offline`、`Connecting` 统一回落为 `Offline`
     * - 其他错误态保持不变
     * - 时间戳取 `nowMs`
     */
    internal fun Device.toFailureFallbackSnapshot(
        nowMs: Long,
    ): DeviceStatusSnapshot {
        return DeviceStatusSnapshot(
            status = status.toFailureFallbackStatus(),
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = nowMs,
        )
    }


    // The when is exhaustive, so a new DeviceStatus value must be put into one of these groups
    // before this compiles.
    private fun DeviceStatus.toFailureFallbackStatus(): DeviceStatus {
        return when (this) {
            DeviceStatus.PasswordError,
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            -> this

            DeviceStatus.Online,
            DeviceStatus.Offline,
            DeviceStatus.Connecting,
            -> DeviceStatus.Offline
        }
    }


    // This does nothing when the row is missing. It otherwise keeps the row's alias, thumbnail and
    // time-flag fields and replaces only the status. The timestamp becomes now unless
    // preserveTimestamp is set, and the phase returns to Idle through updateDeviceRow.
    fun applyStatusCorrection(
        deviceId: String,
        fallbackStatus: DeviceStatus,
        preserveTimestamp: Boolean = false,
    ) {
        val currentRow = uiState.value.devices.find { it.deviceId == deviceId } ?: return
        updateDeviceRow(
            deviceId = deviceId,
            status = fallbackStatus,
            alias = currentRow.alias,
            thumbnailPath = currentRow.thumbnailPath,
            isFourGDevice = currentRow.isFourGDevice,
            supportsTimeFlag = currentRow.supportsTimeFlag,
            timeStatus = currentRow.timeStatus,
            statusUpdatedAtMs = if (preserveTimestamp) currentRow.statusUpdatedAtMs else nowProvider(),
            thumbnailVersion = currentRow.thumbnailVersion,
        )
    }


    // A device already in the list is ignored. Adding a row also clears the loading, refreshing
    // and importing flags, because the list now has content.
    internal fun appendImportedDeviceRow(device: Device) {
        val importedRow = device.toRowUi(thumbnailVersionOverride = null).toStatusPhaseRowUi(
            statusPhase = DeviceRowStatusPhase.Refreshing,
        )
        setState { val state = this
            if (state.devices.any { it.deviceId == device.deviceId }) {
                return@setState state
            }
            state.copy(
                isLoading = false,
                isRefreshing = false,
                isImporting = false,
                errorMessage = null,
                devices = sortDeviceRowsForHome(state.devices + importedRow),
            )
        }
    }


    // The next three helpers drop calls whose generation is no longer current, so a cancelled or
    // superseded wave cannot change rows owned by a newer refresh.
    internal fun markDeviceRowRefreshing(
        device: Device,
        generation: Long,
    ) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRowPhase(
            deviceId = device.deviceId,
            statusPhase = DeviceRowStatusPhase.Refreshing,
        )
    }


    internal fun clearDeviceRowPhaseIfCurrent(
        deviceId: String,
        generation: Long,
    ) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRowPhase(
            deviceId = deviceId,
            statusPhase = DeviceRowStatusPhase.Idle,
        )
    }


    // This does not sort the list. The wave sorts once with applyDeviceRowSortingIfCurrent after
    // it finishes, so rows do not jump around for each device.
    internal fun updateDeviceRowIfCurrent(
        deviceId: String,
        status: DeviceStatus,
        alias: String?,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
        generation: Long,
    ) {
        if (generation != statusRefreshGeneration) return
        updateDeviceRow(
            deviceId = deviceId,
            status = status,
            alias = alias,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortAfterUpdate = false,
        )
    }


    // When the row already has that phase, or no row has the id, the state object stays the same.
    private fun updateDeviceRowPhase(
        deviceId: String,
        statusPhase: DeviceRowStatusPhase,
    ) {
        setState { val state = this
            var changed = false
            val updated = state.devices.map { row ->
                if (row.deviceId != deviceId || row.statusPhase == statusPhase) {
                    row
                } else {
                    changed = true
                    row.toStatusPhaseRowUi(statusPhase)
                }
            }
            if (!changed) {
                state
            } else {
                state.copy(devices = updated)
            }
        }
    }


    private fun clearRefreshingRowPhases() {
        setState { val state = this
            val aligned = state.devices.clearRefreshingStatusPhases()
            if (aligned == state.devices) {
                state
            } else {
                state.copy(devices = aligned)
            }
        }
    }


    // The phase is not passed to buildDeviceRowUi, so any update resets the row to Idle.
    // thumbnailVersion defaults to the file's modification time, and a missing file or failed read
    // gives 0. A null alias keeps the row's alias. sortIndex and lastPreviewAtMs always come from
    // the existing row.
    private fun updateDeviceRow(
        deviceId: String,
        status: DeviceStatus,
        alias: String?,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long = 0L,
        thumbnailVersion: Long = thumbnailPath
            ?.takeIf(String::isNotBlank)
            ?.let { path ->
                runCatching { File(path).lastModified() }.getOrDefault(0L)
            }
            ?: 0L,
        sortAfterUpdate: Boolean = true,
    ) {
        setState { val state = this
            var changed = false
            val updated = state.devices.map { row ->
                if (row.deviceId != deviceId) {
                    row
                } else {
                    changed = true
                    buildDeviceRowUi(
                        deviceId = deviceId,
                        alias = alias ?: row.alias,
                        resolvedStatus = status,
                        thumbnailPath = thumbnailPath,
                        isFourGDevice = isFourGDevice,
                        supportsTimeFlag = supportsTimeFlag,
                        timeStatus = timeStatus,
                        statusUpdatedAtMs = statusUpdatedAtMs,
                        thumbnailVersion = thumbnailVersion,
                        sortIndex = row.sortIndex,
                        lastPreviewAtMs = row.lastPreviewAtMs,
                    )
                }
            }
            if (!changed) {
                state
            } else {
                state.copy(
                    devices = if (sortAfterUpdate) sortDeviceRowsForHome(updated) else updated,
                )
            }
        }
    }

    // A non-null override replaces the file-time lookup. The preview time comes from
    // lastPreviewAtByDevice alone, and the phase is Idle.
    private fun Device.toRowUi(thumbnailVersionOverride: Long?): DeviceRowUi {
        val thumbnailVersion = thumbnailVersionOverride ?: thumbnailPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path ->
                runCatching { File(path).lastModified() }.getOrDefault(0L)
            }
            ?: 0L
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtByDevice[deviceId] ?: 0L
        )
    }


    // The row keeps its previous phase, so a reload during a refresh does not drop spinners early.
    // It takes the later of the stored and displayed preview times.
    private fun Device.toInitialRowUi(existingRow: DeviceRowUi? = null): DeviceRowUi {
        val statusPhase = existingRow?.statusPhase ?: DeviceRowStatusPhase.Idle
        val thumbnailVersion = thumbnailPath
            ?.takeIf { it.isNotBlank() }
            ?.let { path ->
                runCatching { File(path).lastModified() }.getOrDefault(0L)
            }
            ?: 0L
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = status,
            statusPhase = statusPhase,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = maxOf(
                lastPreviewAtByDevice[deviceId] ?: 0L,
                existingRow?.lastPreviewAtMs ?: 0L
            )
        )
    }


    // For example, a device at 200 over a row at 100 is kept as loaded. A device at 100 under a
    // row at 200 takes the row's status fields. At equal times, a non-Offline device beats an
    // Offline row, while an Offline device gives way to a non-Offline row.
    private fun Device.mergeDisplayedStatus(existingRow: DeviceRowUi?): Device {
        if (existingRow == null) {
            return this
        }
        if (statusUpdatedAtMs > existingRow.statusUpdatedAtMs) {
            return this
        }
        if (statusUpdatedAtMs == existingRow.statusUpdatedAtMs &&
            status != DeviceStatus.Offline &&
            existingRow.resolvedStatus == DeviceStatus.Offline
        ) {
            return this
        }
        return copy(
            status = existingRow.resolvedStatus,
            isFourGDevice = existingRow.isFourGDevice,
            supportsTimeFlag = existingRow.supportsTimeFlag,
            timeStatus = existingRow.timeStatus,
            statusUpdatedAtMs = existingRow.statusUpdatedAtMs
        )
    }


    // thumbnailVersion, status phase and preview time are not carried into the Device.
    private fun DeviceRowUi.toDevice(): Device {
        return Device(
            deviceId = deviceId,
            alias = alias,
            status = resolvedStatus,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortIndex = sortIndex
        )
    }


    private fun DeviceRowUi.toStatusPhaseRowUi(statusPhase: DeviceRowStatusPhase): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs
        )
    }


    // The same list instance is returned when nothing changes, so the equality checks against
    // state.devices elsewhere stay cheap and no new state is built.
    private fun List<DeviceRowUi>.withIdleStatusPhases(): List<DeviceRowUi> {
        var changed = false
        val normalized = map { row ->
            if (row.statusPhase == DeviceRowStatusPhase.Idle) {
                row
            } else {
                changed = true
                row.toStatusPhaseRowUi(DeviceRowStatusPhase.Idle)
            }
        }
        return if (changed) normalized else this
    }


    // Only Refreshing rows are cleared. Reconnecting and PreviewChecking phases belong to other
    // operations and are left alone.
    private fun List<DeviceRowUi>.clearRefreshingStatusPhases(): List<DeviceRowUi> {
        var changed = false
        val normalized = map { row ->
            if (row.statusPhase == DeviceRowStatusPhase.Refreshing) {
                changed = true
                row.toStatusPhaseRowUi(DeviceRowStatusPhase.Idle)
            } else {
                row
            }
        }
        return if (changed) normalized else this
    }


    private fun DeviceRowUi.toResolvedStatusRowUi(
        resolvedStatus: DeviceStatus,
        statusUpdatedAtMs: Long,
        isFourGDevice: Boolean = this.isFourGDevice,
        supportsTimeFlag: Boolean = this.supportsTimeFlag,
        timeStatus: Int = this.timeStatus,
        statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle
    ): DeviceRowUi {
        return buildDeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            thumbnailPath = thumbnailPath,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            thumbnailVersion = thumbnailVersion,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs
        )
    }


    // Newer snapshots win; at the same timestamp an Offline snapshot does not replace a non-Offline row.
    private fun shouldApplyObservedSnapshot(
        row: DeviceRowUi,
        snapshot: DeviceStatusSnapshot
    ): Boolean {
        return when {
            snapshot.statusUpdatedAtMs > row.statusUpdatedAtMs -> true
            snapshot.statusUpdatedAtMs < row.statusUpdatedAtMs -> false
            // At equal timestamps, a differing status is accepted unless it would turn a
            // non-Offline row Offline. For example, Online over Offline is applied, and Offline
            // over Online is not.
            snapshot.toAccessValidationStatus() != row.resolvedStatus ->
                snapshot.toAccessValidationStatus() != DeviceStatus.Offline || row.resolvedStatus == DeviceStatus.Offline
            snapshot.isFourGDevice != row.isFourGDevice -> true
            snapshot.supportsTimeFlag != row.supportsTimeFlag -> true
            snapshot.timeStatus != row.timeStatus -> true
            else -> false
        }
    }


    private fun buildDeviceRowUi(
        deviceId: String,
        alias: String,
        resolvedStatus: DeviceStatus,
        statusPhase: DeviceRowStatusPhase = DeviceRowStatusPhase.Idle,
        thumbnailPath: String?,
        isFourGDevice: Boolean,
        supportsTimeFlag: Boolean,
        timeStatus: Int,
        statusUpdatedAtMs: Long,
        thumbnailVersion: Long,
        sortIndex: Int,
        lastPreviewAtMs: Long
    ): DeviceRowUi {
        // status is what the row shows, and resolvedStatus is the last checked result. During any
        // non-Idle phase, the row shows Connecting text and color while keeping the resolved value
        // underneath.
        val displayedStatus = statusPhase.toDisplayStatus(resolvedStatus)
        return DeviceRowUi(
            deviceId = deviceId,
            alias = alias,
            status = displayedStatus,
            resolvedStatus = resolvedStatus,
            statusPhase = statusPhase,
            statusText = displayedStatus.toStatusUiText(),
            statusColorRes = displayedStatus.toStatusColorRes(),
            thumbnailPath = thumbnailPath,
            thumbnailVersion = thumbnailVersion,
            isFourGDevice = isFourGDevice,
            supportsTimeFlag = supportsTimeFlag,
            timeStatus = timeStatus,
            statusUpdatedAtMs = statusUpdatedAtMs,
            sortIndex = sortIndex,
            lastPreviewAtMs = lastPreviewAtMs
        )
    }


    private fun DeviceRowStatusPhase.toDisplayStatus(resolvedStatus: DeviceStatus): DeviceStatus {
        return when (this) {
            DeviceRowStatusPhase.Refreshing,
            DeviceRowStatusPhase.Reconnecting,
            DeviceRowStatusPhase.PreviewChecking -> DeviceStatus.Connecting
            DeviceRowStatusPhase.Idle -> resolvedStatus
        }
    }


    // Each status maps to one color, and several statuses share a color.
    private fun DeviceStatus.toStatusColorRes(): Int = when (this) {
        DeviceStatus.PasswordError -> R.color.recording_red
        DeviceStatus.ConnectOver -> R.color.cloud_history_wait_color
        DeviceStatus.InvalidId -> R.color.recording_red
        DeviceStatus.Denied -> R.color.cloud_history_wait_color
        DeviceStatus.Online -> R.color.title_blue
        DeviceStatus.Offline -> R.color.generalDetailTextColor
        DeviceStatus.Connecting -> R.color.generalDetailTextColor
    }


    private fun DeviceStatus.toStatusUiText(): UiText = when (this) {
        DeviceStatus.PasswordError -> UiText.Resource(R.string.device_status_password_error)
        DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_status_connect_over)
        DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
        DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
        DeviceStatus.Online -> UiText.Resource(R.string.device_status_online)
        DeviceStatus.Offline -> UiText.Resource(R.string.device_status_offline)
        DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
    }


    // Only Offline gets the named message. Every other status reuses its row status text.
    private fun DeviceStatus.toOperationStatusUiText(alias: String, deviceId: String): UiText {
        return when (this) {
            DeviceStatus.Offline -> UiText.Resource(
                R.string.device_offline_tip_named,
                listOf(alias.ifBlank { deviceId })
            )
            else -> toStatusUiText()
        }
    }


    private fun PpcsSessionState.toOperationStatusUiText(alias: String, deviceId: String): UiText {
        return when (this) {
            PpcsSessionState.PasswordError -> DeviceStatus.PasswordError.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.ConnectOver -> DeviceStatus.ConnectOver.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.InvalidId -> DeviceStatus.InvalidId.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.Denied -> DeviceStatus.Denied.toOperationStatusUiText(alias, deviceId)
            PpcsSessionState.Offline -> DeviceStatus.Offline.toOperationStatusUiText(alias, deviceId)
            else -> UiText.Resource(R.string.global_operation_failed)
        }
    }


    // The observed-status, status and LAN jobs are cancelled and the LAN search is stopped before
    // the base class clears.
    override fun onCleared() {
        observedStatusJob?.cancel()
        statusJob?.cancel()
        lanImportJob?.cancel()
        lanSearchRepository.stop()
        super.onCleared()
    }


    class Factory(
        private val repository: DeviceRepository,
        private val lanSearchRepository: LanSearchRepository,
        private val sessionManager: PpcsSessionManager,
        private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
        private val logger: Logger = NoOpDeviceViewModelLogger,
        private val preloadedDevices: List<Device>? = null
    ) : ViewModelProvider.Factory {
        /**
         * The constructor's defaults are used for clock, dispatcher, timeout and autoLoad. The
         * cast is unchecked, so the requested class is assumed to be DeviceViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return DeviceViewModel(
                repository,
                lanSearchRepository,
                sessionManager,
                deviceUsageStore,
                reviewPromptTracker,
                logger = logger,
                preloadedDevices = preloadedDevices
            ) as T
        }
    }

    // Each wave has its own concurrency cap: 4 for visible devices, 3 for stale offscreen ones,
    // and 2 for deferred fresh ones. Deferred fresh devices wait 1200 ms, each status request is
    // limited to 12000 ms, and LAN import searches for at most 9000 ms. At most 200 preview times
    // are kept.
    private companion object {
        private const val BACKGROUND_STALE_STATUS_REFRESH_CONCURRENCY = 3
        private const val DEFERRED_FRESH_STATUS_REFRESH_CONCURRENCY = 2
        private const val DEFERRED_FRESH_STATUS_REFRESH_DELAY_MS = 1200L
        private const val DEVICE_STATUS_REQUEST_TIMEOUT_MS = 12000L
        private const val INITIAL_VISIBLE_DEVICE_COUNT = 4
        private const val LAN_SCAN_ATTEMPT_TIMEOUT_WITH_CONTENT_MS = 4000L
        private const val LAN_SCAN_TIMEOUT_MS = 2500L
        private const val LAN_SCAN_TOTAL_TIMEOUT_MS = 9000L
        private const val LAN_SCAN_WAIT_POLL_MS = 50L
        private const val MAX_CONCURRENT_STATUS_REFRESH = 4
        private const val MAX_LAST_PREVIEW_TIME_ENTRIES = 200
        private const val TAG = "DeviceViewModel"
    }
}
