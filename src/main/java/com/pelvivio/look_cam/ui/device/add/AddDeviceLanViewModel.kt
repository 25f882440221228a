/*
 * Runs a LAN camera search and shows its results as a sorted list, and adds a chosen device to the
 * user's devices. refresh starts a coroutine that cancels any earlier search, reloads the IDs
 * already added, and collects repository.search() in up to two timed attempts under one overall
 * time limit. Each non-empty emission replaces the list in state. Timeouts and errors end in
 * finishRefreshWithFailure. knownAddedIds is shared by the scan collector and addDevice, so an ID
 * marked added during a scan stays marked in later emissions; stopScanning and onCleared stop the
 * repository and cancel the current search job.
 */
package com.pelvivio.look_cam.ui.device.add

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.LanSearchRepository
import com.pelvivio.look_cam.review.NoopReviewPromptTracker
import com.pelvivio.look_cam.review.ReviewPromptTracker
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlight
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.catch

/**
 * LAN 搜索设备列表 ViewModel。
 *
 * - 搜索结果实时合并到 state，按是否已添加（已添加排后）再按设备 ID 排序。
 * - [refresh]：已有列表时为静默刷新（不展示扫描加载）。
 */
class AddDeviceLanViewModel(
    private val repository: LanSearchRepository,
    private val deviceRepository: DeviceRepository,
    private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
    private val logger: Logger = NoOpAddDeviceLanLogger
) : BaseViewModel<AddDeviceLanUiState>(AddDeviceLanUiState()) {

    /**
     * The coroutine of the latest refresh; each new refresh cancels and joins it before searching
     * again, and stopScanning clears it.
     */
    private var searchJob: Job? = null
    /**
     * Snapshot of added device IDs used to set isAdded on scan hits; reloaded at every refresh and
     * extended by markDeviceAdded.
     */
    private var knownAddedIds: Set<String> = emptySet()
    /**
     * Gate passed to launchSingleFlight so addDevice bodies do not overlap.
     */
    private val addDeviceAction = SingleFlightAction()

    /**
     * Created without replay or buffer, so emit suspends until current collectors take the ID and
     * the ID is lost if nobody is collecting.
     */
    private val _deviceAdded = MutableSharedFlow<String>()

    /** 设备成功添加后发出设备 ID。 */
    val deviceAdded: SharedFlow<String> = _deviceAdded.asSharedFlow()

    /**
     * 开始一次 LAN 搜索；已有列表时不展示扫描加载。
     * 整体受 [LAN_SCAN_TOTAL_TIMEOUT_MS] 限制：超时后按失败收口并取消本次搜索。
     */
    fun refresh() {
        // These values are captured before any state change so the new job can cancel the old one
        // and fall back to the list shown at start.
        val previousSearchJob = searchJob
        val hadOwnActiveSearch = previousSearchJob?.isActive == true
        val previousItems = uiState.value.items
        val hadResultsAtStart = previousItems.isNotEmpty()
        logger.i(
            TAG,
            "refresh.start hasContent=$hadResultsAtStart previousItemCount=${previousItems.size} " +
                "previousSearchActive=$hadOwnActiveSearch"
        )
        // The spinner appears only on an empty screen: with 3 items shown, isLoading stays false
        // while isRefreshing becomes true.
        setState {
            it.copy(
                isLoading = !hadResultsAtStart,
                isRefreshing = true,
                isError = false
            )
        }

        // searchJob is assigned before the coroutine body runs, so a refresh called right after
        // this one sees this job as previousSearchJob.
        searchJob = viewModelScope.launch {
            try {
                withTimeout(LAN_SCAN_TOTAL_TIMEOUT_MS) {
                    // Waiting for the old coroutine to finish keeps two collectors from writing
                    // state at the same time.
                    previousSearchJob?.cancelAndJoin()
                    if (hadOwnActiveSearch) {
                        // A timeout here is rethrown and lands in the outer timeout catch, ending
                        // the refresh as a total timeout.
                        awaitRepositoryIdle()
                    }
                    knownAddedIds = loadAddedDeviceIds()
                    // Starts as the old list, so a run that gets no new hits ends by showing the
                    // old list again.
                    var latestItems = previousItems
                    var finishedByFailure = false

                    // 单轮搜索：首波超时且未收到任何非空结果时返回 false；
                    // 非取消异常时标记失败并收口，仍返回 true。
                    suspend fun runAttempt(timeoutMs: Long?): Boolean {
                        // The label only feeds logs and depends on timeout and hadResultsAtStart
                        // alone, so a retry after an empty start is also logged as initial.
                        val label = when {
                            timeoutMs == LAN_SCAN_HANG_TIMEOUT_MS && !hadResultsAtStart -> "initial"
                            timeoutMs == LAN_SCAN_HANG_TIMEOUT_MS -> "retry"
                            else -> "refresh"
                        }
                        logger.d(
                            TAG,
                            "scan.attempt.start label=$label timeoutMs=${timeoutMs ?: -1L} hasContent=$hadResultsAtStart"
                        )
                        val flow = repository.search()
                        var receivedNonEmptyList = false
                        var collectError: Throwable? = null
                        try {
                            // Launched in the withTimeout scope, so the total timeout or
                            // cancelling the search job also cancels this collector.
                            val collectJob = launch {
                                // Flow errors are stored rather than thrown here and are rethrown
                                // after waiting ends.
                                flow.catch { collectError = it }.collect { hits ->
                                    if (hits.isEmpty()) return@collect
                                    receivedNonEmptyList = true
                                    val added = knownAddedIds
                                    // Not-added devices come first, each group by ID: hits B, A, C
                                    // with A added give B, C, A.
                                    val sorted = hits
                                        .map { AddDeviceLanItemUi(deviceId = it, isAdded = added.contains(it)) }
                                        .sortedWith(compareBy<AddDeviceLanItemUi> { it.isAdded }.thenBy { it.deviceId })
                                    latestItems = sorted
                                    setState {
                                        it.copy(
                                            items = latestItems,
                                            isLoading = false,
                                            isRefreshing = true,
                                            isError = false
                                        )
                                    }
                                }
                            }
                            // Only a null timeout waits for the flow to end with no limit; both
                            // calls below pass a timeout.
                            if (timeoutMs == null) {
                                collectJob.join()
                            } else {
                                val firstWaveCompleted = try {
                                    withTimeout(timeoutMs) {
                                        // Polls every LAN_SCAN_WAIT_POLL_MS until a non-empty list
                                        // arrives or the collector ends.
                                        while (!receivedNonEmptyList && collectJob.isActive) {
                                            delay(LAN_SCAN_WAIT_POLL_MS)
                                        }
                                    }
                                    true
                                } catch (e: TimeoutCancellationException) {
                                    logger.w(TAG, "scan.attempt.timeout label=$label phase=firstWave timeoutMs=$timeoutMs")
                                    false
                                }
                                // Nothing arrived within the window and the search is still
                                // running: the attempt is dropped and false asks the caller to
                                // retry. A flow that ends empty inside the window is not retried.
                                if (!firstWaveCompleted && !receivedNonEmptyList && collectJob.isActive) {
                                    collectJob.cancel()
                                    return false
                                }

                                // Here either the collector already ended or results arrived; only
                                // a running collector with results gets the bounded settle wait.
                                if (!receivedNonEmptyList || !collectJob.isActive) {
                                    collectJob.join()
                                } else {
                                    // The settle phase gives the flow up to another timeoutMs to
                                    // finish, so one attempt can take about twice its timeout,
                                    // e.g. 2,500 plus 2,500 ms.
                                    val settled = try {
                                        withTimeout(timeoutMs) {
                                            collectJob.join()
                                        }
                                        true
                                    } catch (e: TimeoutCancellationException) {
                                        logger.w(TAG, "scan.attempt.timeout label=$label phase=settle timeoutMs=$timeoutMs")
                                        false
                                    }
                                    // Cutting off the collector keeps the items already put into
                                    // state.
                                    if (!settled && collectJob.isActive) {
                                        collectJob.cancel()
                                    }
                                }
                            }
                            // A stored flow error goes to the Throwable catch below and marks the
                            // refresh failed.
                            collectError?.let { throw it }
                            logger.d(
                                TAG,
                                "scan.attempt.complete label=$label emittedVisibleItems=$receivedNonEmptyList " +
                                    "finalItemCount=${latestItems.size}"
                            )
                        } catch (ce: CancellationException) {
                            // Cancellation and timeouts must propagate so the total timeout and
                            // stopScanning still work.
                            throw ce
                        } catch (e: Throwable) {
                            // 非取消异常：标记失败并收口，调用处不再重试。
                            finishedByFailure = true
                            // The failure is closed here, and returning true keeps the caller from
                            // retrying.
                            finishRefreshWithFailure(previousItems, "failure")
                        }
                        return true
                    }

                    // With content shown the first attempt gets 4,000 ms; on an empty screen it
                    // gets 2,500 ms.
                    val firstAttemptCompleted = runAttempt(
                        timeoutMs = if (hadResultsAtStart) {
                            LAN_SCAN_ATTEMPT_TIMEOUT_WITH_CONTENT_MS
                        } else {
                            LAN_SCAN_HANG_TIMEOUT_MS
                        }
                    )
                    if (!firstAttemptCompleted && !finishedByFailure) {
                        // 首波未收到任何结果：等仓库空闲后重试一轮。
                        logger.i(
                            TAG,
                            "scan.retry.start hasContent=$hadResultsAtStart previousItemCount=${previousItems.size}"
                        )
                        // The repository is stopped and idle before the second search() call
                        // starts.
                        awaitRepositoryIdle()
                        val retryCompleted = runAttempt(timeoutMs = LAN_SCAN_HANG_TIMEOUT_MS)
                        if (!retryCompleted && !finishedByFailure) {
                            // After two empty windows the search is stopped and the refresh ends
                            // as a failure.
                            repository.stop()
                            finishedByFailure = true
                            finishRefreshWithFailure(previousItems, "failure")
                        }
                    }
                    // The state was already closed by finishRefreshWithFailure.
                    if (finishedByFailure) return@withTimeout
                    // A search that ends with no hits and no earlier list shows an empty list
                    // without the error flag.
                    setState {
                        when {
                            latestItems.isNotEmpty() -> it.copy(
                                items = latestItems,
                                isLoading = false,
                                isRefreshing = false,
                                isError = false
                            )
                            previousItems.isNotEmpty() -> it.copy(
                                items = it.items,
                                isLoading = false,
                                isRefreshing = false,
                                isError = false
                            )
                            else -> it.copy(
                                items = emptyList(),
                                isLoading = false,
                                isRefreshing = false,
                                isError = false
                            )
                        }
                    }
                    logger.i(TAG, "refresh.finish result=success finalItemCount=${latestItems.size} hasContent=$hadResultsAtStart")
                }
            } catch (e: TimeoutCancellationException) {
                // The log reports the total limit even when a nested stop-wait timeout caused this
                // catch.
                finishRefreshWithFailure(previousItems, "timeout", LAN_SCAN_TOTAL_TIMEOUT_MS)
                // Cancels this coroutine's own job so it completes as cancelled.
                cancel()
            }
        }
    }

    /** 停止仓库搜索并等待其空闲，最多等待 [LAN_SCAN_STOP_TIMEOUT_MS]。 */
    private suspend fun awaitRepositoryIdle() {
        // Both catches only log and rethrow; the timeout catch must come first because
        // TimeoutCancellationException is a CancellationException.
        logger.d(TAG, "stop.await.start timeoutMs=$LAN_SCAN_STOP_TIMEOUT_MS")
        try {
            withTimeout(LAN_SCAN_STOP_TIMEOUT_MS) { repository.stopAndAwaitIdle() }
            logger.d(TAG, "stop.await.complete")
        } catch (e: TimeoutCancellationException) {
            logger.w(TAG, "stop.await.timeout timeoutMs=$LAN_SCAN_STOP_TIMEOUT_MS")
            throw e
        } catch (ce: CancellationException) {
            logger.w(TAG, "stop.await.cancelled")
            throw ce
        }
    }

    /**
     * 停止搜索并取消当前搜索任务；[reason] 仅用于日志。
     */
    fun stopScanning(reason: String) {
        // Read before cancelling so the log shows whether a search was running.
        val active = searchJob?.isActive == true
        logger.d(TAG, "scan.stop reason=$reason active=$active")
        repository.stop()
        searchJob?.cancel()
        // With no job stored, the next refresh does not wait for the repository to go idle first.
        searchJob = null
    }

    /**
     * 超时或失败后统一收口：有历史列表时保留内容并关闭加载；无历史时关闭加载并显示错误态。
     */
    private fun finishRefreshWithFailure(
        previousItems: List<AddDeviceLanItemUi>,
        result: String,
        timeoutMs: Long? = null
    ) {
        // History means the list captured when the refresh started, not what this refresh may have
        // added.
        val useFallback = previousItems.isNotEmpty()
        val warnMsg = buildString {
            append("refresh.finish result=").append(result)
            append(" keepPrevious=").append(useFallback)
            append(" previousItemCount=").append(previousItems.size)
            if (timeoutMs != null) {
                append(" timeoutMs=").append(timeoutMs)
            }
        }
        logger.w(TAG, warnMsg)
        setState {
            // With history, the current list is kept; if it is empty, the list from the start is
            // put back, and no error is shown.
            if (useFallback) {
                it.copy(
                    items = if (it.items.isNotEmpty()) it.items else previousItems,
                    isLoading = false,
                    isRefreshing = false,
                    isError = false
                )
            } else {
                // Without history the error flag is set even if this refresh already placed some
                // items in state.
                it.copy(
                    items = it.items,
                    isLoading = false,
                    isRefreshing = false,
                    isError = true
                )
            }
        }
    }

    /** 添加设备；同一时间只执行一次。 */
    fun addDevice(deviceId: String) {
        // Surrounding spaces are removed, and blank input does nothing.
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        launchSingleFlight(viewModelScope, addDeviceAction) {
            // Added IDs are read again instead of using knownAddedIds, so a device added since the
            // scan is caught before any add call.
            val freshAddedIds = loadAddedDeviceIds()
            if (freshAddedIds.contains(normalizedDeviceId)) {
                // A device that already exists is only marked and announced; no add call is made
                // and deviceAdded does not emit.
                markDeviceAdded(normalizedDeviceId)
                emitEvent(
                    UiEvent.Toast(
                        UiText.Resource(
                            resId = R.string.device_add_lan_exist_named,
                            args = listOf(normalizedDeviceId)
                        )
                    )
                )
                return@launchSingleFlight
            }
            // The trimmed ID is passed as both the first and the second argument.
            when (val result = deviceRepository.addDevice(normalizedDeviceId, normalizedDeviceId, "123456")) {
                is AppResult.Success -> {
                    // Stores expectedFourG = false for a device added from the LAN list.
                    deviceRepository.updateExpectedNetworkTypeCache(
                        deviceId = normalizedDeviceId,
                        expectedFourG = false
                    )
                    reviewPromptTracker.recordDevicePresent()
                    markDeviceAdded(normalizedDeviceId)
                    // Emitted after the list update, so collectors see the item already marked
                    // added.
                    _deviceAdded.emit(normalizedDeviceId)
                    emitEvent(
                        UiEvent.Toast(
                            UiText.Resource(
                                resId = R.string.device_add_success,
                                args = listOf(1)
                            )
                        )
                    )
                }
                is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /** 本地标记为已添加并重新排序。 */
    private fun markDeviceAdded(deviceId: String) {
        // Later scan emissions in a running refresh also mark this ID added.
        knownAddedIds = knownAddedIds + deviceId
        setState {
            // Re-sorting moves the device to the added group: list A, B with A newly added becomes
            // B, A.
            val nextItems = it.items
                .map { item ->
                    if (item.deviceId == deviceId) item.copy(isAdded = true) else item
                }
                .sortedWith(compareBy<AddDeviceLanItemUi> { it.isAdded }.thenBy { it.deviceId })
            it.copy(items = nextItems)
        }
    }

    private suspend fun loadAddedDeviceIds(): Set<String> {
        // A failed load gives an empty set, so every hit shows as not added and the refresh goes
        // on.
        return when (val result = deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data.map { it.deviceId }.toSet()
            is AppResult.Error -> emptySet()
        }
    }

    /**
     * The repository is stopped and the search job cancelled before the base class clears the
     * ViewModel.
     */
    override fun onCleared() {
        stopScanning("vm.cleared")
        super.onCleared()
    }

    /**
     * Default logger for the ViewModel and Factory; every call is discarded.
     */
    private object NoOpAddDeviceLanLogger : Logger {
        override fun d(tag: String, message: String) = Unit
        override fun e(tag: String, message: String, throwable: Throwable?) = Unit
        override fun i(tag: String, message: String) = Unit
        override fun w(tag: String, message: String, throwable: Throwable?) = Unit
        override fun v(tag: String, message: String) = Unit
    }

    /**
     * Passes its dependencies to each new ViewModel, with the same defaults as the constructor.
     */
    class Factory(
        private val repository: LanSearchRepository,
        private val deviceRepository: DeviceRepository,
        private val reviewPromptTracker: ReviewPromptTracker = NoopReviewPromptTracker,
        private val logger: Logger = NoOpAddDeviceLanLogger
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // Builds this ViewModel for any modelClass; the unchecked cast assumes it was asked
            // for AddDeviceLanViewModel.
            return AddDeviceLanViewModel(repository, deviceRepository, reviewPromptTracker, logger) as T
        }
    }

    private companion object {
        const val TAG = "AddDeviceLanVM"
        /**
         * Caps the whole refresh, including the wait for the old search, both attempts and the
         * stop before a retry.
         */
        const val LAN_SCAN_TOTAL_TIMEOUT_MS = 9_000L
        /** 无已有列表时首轮以及重试轮的单轮超时。 */
        const val LAN_SCAN_HANG_TIMEOUT_MS = 2_500L
        /** 已有列表时首轮的单轮超时。 */
        const val LAN_SCAN_ATTEMPT_TIMEOUT_WITH_CONTENT_MS = 4_000L
        /**
         * Interval at which the first-wave wait checks for results.
         */
        const val LAN_SCAN_WAIT_POLL_MS = 50L
        /**
         * Maximum wait for stopAndAwaitIdle before it counts as a timeout.
         */
        const val LAN_SCAN_STOP_TIMEOUT_MS = 3_000L
    }
}
