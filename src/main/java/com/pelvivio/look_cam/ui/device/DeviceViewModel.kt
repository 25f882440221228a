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

class DeviceViewModel(
    private val repository: DeviceRepository,
    private val lanSearchRepository: LanSearchRepository,
    private val sessionManager: PpcsSessionManager,
    private val deviceUsageStore: DeviceUsageStore = NoopDeviceUsageStore,
    private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    private val nowProvider: () -> Long = { System.currentTimeMillis() },
    private val statusRefreshDispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val statusRequestTimeoutMs: Long = DEVICE_STATUS_REQUEST_TIMEOUT_MS,
    private val logger: Logger = NoOpDeviceViewModelLogger,
    private val preloadedDevices: List<Device>? = null,
    autoLoad: Boolean = true
) : BaseViewModel<DeviceUiState>(DeviceUiState()) {

    private val refreshAction = SingleFlightAction()
    private val timeFlagAction = SingleFlightAction()

    private var statusJob: Job? = null
    private var observedStatusJob: Job? = null
    private var lanImportJob: Job? = null
    private var hasAttemptedLanAutoImport: Boolean = false
    private var visibleDeviceRange: IntRange? = null
    private var lastPreviewAtByDevice: Map<String, Long> = emptyMap()

    // @Volatile makes a write from one thread visible to reads on other threads.
    @Volatile
    private var statusRefreshGeneration: Long = 0L

    init {
        // Observation starts even when autoLoad is false.
        observeObservedStatuses()
        if (autoLoad) {
            // A null list means load from the repository. A non-null list, even an empty one,
            // skips that load.
            if (preloadedDevices == null) {
                loadDevices(
                    isRefresh = false,
                    forceLanImport = false,
                    statusRefreshReason = StatusRefreshReason.InitialAutoLoad
                )
            } else {
                launchCatching {
                    bootstrapWithPreloadedDevices(preloadedDevices)
                }
            }
        }
    }

    override fun onUnhandledException(t: Throwable) {
        // With no rows the error screen is shown. With rows present they stay visible and any
        // in-progress status phases are reset to idle.
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isError = it.devices.isEmpty(),
                errorMessage = if (it.devices.isEmpty()) UiText.Resource(R.string.global_refresh_failed) else null,
                devices = if (it.devices.isEmpty()) it.devices else it.devices.withIdleStatusPhases()
            )
        }
    }

    // Only pull-to-refresh forces a LAN import. The other reload paths pass false.
    fun refresh(): Job = loadDevices(
        isRefresh = true,
        forceLanImport = true,
        statusRefreshReason = StatusRefreshReason.ManualPullToRefresh
    )

    fun reload(): Job = loadDevices(
        isRefresh = false,
        forceLanImport = false,
        statusRefreshReason = StatusRefreshReason.Default
    )

    fun reloadAfterDeviceListChanged(changedDeviceIds: Collection<String>): Job = loadDevices(
        isRefresh = false,
        forceLanImport = false,
        statusRefreshReason = StatusRefreshReason.DeviceListChanged(normalizeDeviceIds(changedDeviceIds))
    )

    fun refreshThumbnailsOnly(deviceIds: Collection<String>) {
        val targetIds = normalizeDeviceIds(deviceIds)
        // An empty or all-blank id set returns without touching the repository.
        if (targetIds.isEmpty()) return

        viewModelScope.launch(statusRefreshDispatcher) {
            // Status, time-flag and 4G fields come from the rows captured here. Only alias and
            // thumbnail come from the reloaded list.
            val currentRowsById = uiState.value.devices.associateBy { it.deviceId }
            when (val nextDevices = repository.loadDevices()) {
                is AppResult.Success -> {
                    val nextDevicesById = nextDevices.data.associateBy { it.deviceId }
                    targetIds.forEach { deviceId ->
                        val row = currentRowsById[deviceId] ?: return@forEach
                        val device = nextDevicesById[deviceId] ?: return@forEach
                        updateDeviceRow(
                            deviceId = deviceId,
                            resolvedStatus = row.resolvedStatus,
                            alias = device.alias,
                            thumbPath = device.thumbnailPath,
                            isFourGDevice = row.isFourGDevice,
                            supportsTimeFlag = row.supportsTimeFlag,
                            timeStatus = row.timeStatus,
                            statusUpdatedAtMs = row.statusUpdatedAtMs,
                            sortAfterUpdate = false
                        )
                    }
                    // Rows are re-sorted once after all updates.
                    setState { state ->
                        val sortedDevices = sortDeviceRowsForHome(state.devices)
                        // The state object is kept when the order did not change.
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

    private fun refreshVisibleStaleDevicesForNetworkReason(reason: StatusRefreshReason) {
        val state = uiState.value
        // Network-triggered status refreshes are skipped while a load or refresh is running, or
        // when there are no rows.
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
        visibleDeviceRange = normalizeVisibleRange(firstVisibleIndex, lastVisibleIndex)
    }

    fun onAddDeviceClick() {
        emitEvent(UiEvent.OpenAddDeviceMenu)
    }

    fun onHomeVisible() {
        val state = uiState.value
        // The review tracker is asked only when the list has loaded without error and has rows.
        if (state.isLoading || state.isError || state.devices.isEmpty()) {
            return
        }
        val nowMs = nowProvider()
        if (reviewPromptTracker.consumeEligibleRequest(nowMs)) {
            emitEvent(UiEvent.RequestInAppReview("com.view.ppcs"))
        }
    }

    fun recordPreviewOpened(deviceId: String) {
        recordPreviewUsage(deviceId)
    }

    private fun recordPreviewUsage(deviceId: String) {
        // Ids are trimmed, and a blank id records nothing.
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) return
        val nowMs = nowProvider()
        // Keep only the most recently previewed devices.
        val nextPreviewTimes = (lastPreviewAtByDevice + (normalizedId to nowMs)).entries
            .sortedByDescending { it.value }
            .take(MAX_LAST_PREVIEW_TIME_ENTRIES)
            .associate { it.key to it.value }
        lastPreviewAtByDevice = nextPreviewTimes
        setState { state ->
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
        // The store write uses the same trimmed snapshot as memory. A failed write is swallowed by
        // runCatching, so the in-memory times stay ahead of the store.
        viewModelScope.launch(statusRefreshDispatcher) {
            runCatching { deviceUsageStore.writeLastPreviewTimes(nextPreviewTimes) }
        }
    }

    fun beginPreviewEntry(deviceId: String): Boolean {
        val normalizedId = deviceId.trim()
        if (normalizedId.isBlank()) return false
        var accepted = false
        // The lambda hands back the same state, so this only reads it. The result is true only
        // when a row with the trimmed id exists.
        setState { state ->
            accepted = state.devices.any { it.deviceId == normalizedId }
            state
        }
        return accepted
    }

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
