/*
 * Loads a device's cloud service order history, removes duplicate orders, maps them to display
 * rows and saves the orders in SavedStateHandle so a recreated screen can show the last list
 * without waiting for a fetch. Every load goes through requestLoad, which records an auto-refresh
 * attempt, rejects a blank device ID and submits a request to a latest-wins scheduler. The
 * scheduled block sets the progress flags, reads the repository with or without its cache, and
 * applies the result only while its token is still the latest. onStart feeds the invalidation
 * store's entry for this device to the auto-refresh gate and loads only when the gate agrees.
 * Failures keep an existing list and show a toast; with nothing to show they switch to a full
 * error state.
 */
package com.pelvivio.look_cam.ui.cloud.history

import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.CloudServiceOrder
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.LatestRefreshScheduler
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.Job

/**
 * 云历史 ViewModel。
 */
class CloudHistoryViewModel(
    private val savedStateHandle: SavedStateHandle,
    private val cloudRepository: CloudRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<CloudHistoryUiState>(initialState(savedStateHandle)) {

    // 串行化同页加载请求，仅允许最新一次请求成功落地。
    private val loadScheduler = LatestRefreshScheduler<CloudHistoryLoadRequest>()
    // The gate reads time through nowProvider, so tests can pass a fixed clock; requestLoad calls
    // markAttempt on it and a successful latest load calls markSuccess.
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)

    // This block must stay below loadScheduler and autoRefreshGate, because requestLoad uses both
    // and properties are initialized in declaration order. When initialState has restored orders,
    // the list is not empty and no load starts here.
    init {
        // 首次进入且无已保存数据时触发加载，重建场景下优先消费保存状态。
        if (uiState.value.items.isEmpty()) {
            requestLoad(reason = PageRefreshReason.Initial, showLoading = true, useRefreshIndicator = false)
        }
    }

    // This property is read on every access and has no backing field. A missing key gives an empty
    // string, which requestLoad treats as a missing device.
    private val deviceId: String
        get() = savedStateHandle["deviceId"] ?: ""

    // This handler uses the same rule as onCancelled: it shows the error state only when the list
    // is empty, so rows already on screen stay visible.
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isError = it.items.isEmpty(),
                errorMessage = if (it.items.isEmpty()) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                },
                isRefreshing = false
            )
        }
    }

    // This load reads through the repository cache. It shows the full loading state only when
    // there are no rows yet; otherwise it reloads quietly.
    fun reload(): Job? = requestLoad(
        reason = PageRefreshReason.Initial,
        showLoading = uiState.value.items.isEmpty(),
        useRefreshIndicator = false,
        bypassCache = false
    )

    // A pull-to-refresh always skips the cache and uses the refresh indicator instead of the full
    // loading state.
    fun refresh(): Job? = requestLoad(
        reason = PageRefreshReason.PullToRefresh,
        showLoading = false,
        useRefreshIndicator = true,
        bypassCache = true
    )

    /** 页面可见时根据自动刷新策略决定是否静默刷新。 */
    fun onStart(): Job? {
        // The store is optional, so without one the gate is synced with null. The sync comes
        // before shouldRefresh so that the decision uses the store's latest entry for this device.
        autoRefreshGate.syncDirty(cloudRefreshInvalidationStore?.latestFor(deviceId))
        // 策略判定无需刷新时直接返回，避免每次返回都触发一次全量拉取。
        if (!autoRefreshGate.shouldRefresh(
                policy = autoRefreshPolicy,
                hasContent = uiState.value.items.isNotEmpty(),
                isError = uiState.value.isError
            )
        ) {
            return null
        }
        return requestLoad(
            reason = PageRefreshReason.Resume,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true
        )
    }

    private fun requestLoad(
        reason: PageRefreshReason,
        showLoading: Boolean,
        useRefreshIndicator: Boolean,
        bypassCache: Boolean = false
    ): Job? {
        // The attempt is recorded before the device check, so a blank ID still counts as an
        // attempt for the gate.
        autoRefreshGate.markAttempt()
        val safeDeviceId = deviceId.trim()
        // A blank or whitespace-only ID sets the error state and shows a toast. It returns null
        // without touching the scheduler, so a load already running is not cancelled.
        if (safeDeviceId.isBlank()) {
            setState { it.copy(isLoading = false, isError = true, errorMessage = UiText.Resource(R.string.device_not_found), isRefreshing = false) }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return null
        }

        // The scheduler returns the Job that callers receive. When a request is cancelled,
        // onCancelled clears the flags, and the error state appears only if no rows are shown.
        return loadScheduler.submit(
            scope = viewModelScope,
            request = CloudHistoryLoadRequest(
                reason = reason,
                showLoading = showLoading,
                useRefreshIndicator = useRefreshIndicator,
                bypassCache = bypassCache
            ),
            onCancelled = {
                setState {
                    it.copy(
                        isLoading = false,
                        isError = it.items.isEmpty(),
                        errorMessage = if (it.items.isEmpty()) {
                            UiText.Resource(R.string.global_refresh_failed)
                        } else {
                            null
                        },
                        isRefreshing = false
                    )
                }
            }
        ) { scheduled ->
            val scheduledRequest = scheduled.value
            // The refresh indicator takes precedence over showLoading. For example, refresh() sets
            // only isRefreshing, reload() with an empty list sets isLoading, and reload() with
            // rows only clears the previous error.
            when {
                scheduledRequest.useRefreshIndicator -> setState { it.copy(isError = false, errorMessage = null, isRefreshing = true) }
                scheduledRequest.showLoading -> setState { it.copy(isLoading = true, isError = false, errorMessage = null, isRefreshing = false) }
                else -> setState { it.copy(isError = false, errorMessage = null) }
            }

            // 云服务历史支持“复用缓存”和“强制刷新”两种加载方式。
            val loadResult = if (scheduledRequest.bypassCache) {
                cloudRepository.refreshCloudServiceHistory(safeDeviceId)
            } else {
                cloudRepository.loadCloudServiceHistory(safeDeviceId)
            }
            when (loadResult) {
                is AppResult.Success -> {
                    // A result from a request that has been superseded is dropped without changing
                    // state, and markSuccess is not called for it.
                    if (!loadScheduler.isLatest(scheduled.token)) return@submit
                    val normalizedOrders = deduplicateCloudHistoryOrdersByIdentity(loadResult.data)
                    val items = normalizedOrders.map { mapOrderToUi(it) }
                    // The deduplicated domain orders are saved, not the UI rows; initialState
                    // turns them back into rows with the same mapping.
                    savedStateHandle[STATE_ITEMS_KEY] = ArrayList(normalizedOrders.map { SavedCloudServiceOrder(it) })
                    autoRefreshGate.markSuccess()
                    setState {
                        it.copy(
                            isLoading = false,
                            isError = false,
                            errorMessage = null,
                            isRefreshing = false,
                            items = items
                        )
                    }
                }

                is AppResult.Error -> {
                    if (!loadScheduler.isLatest(scheduled.token)) return@submit
                    // A failed quiet load over existing rows keeps the rows and only shows a
                    // toast. For example, a failed pull-to-refresh over five rows leaves all five
                    // in place. A load that showed the full loading state, or found the list
                    // empty, switches to the error view.
                    if (uiState.value.items.isNotEmpty() && !scheduledRequest.showLoading) {
                        setState { it.copy(isLoading = false, isRefreshing = false) }
                        emitEvent(UiEvent.Toast(loadResult.message))
                    } else {
                        setState {
                            it.copy(
                                isLoading = false,
                                isError = true,
                                errorMessage = loadResult.message,
                                isRefreshing = false
                            )
                        }
                        emitEvent(UiEvent.Toast(loadResult.message))
                    }
                }
            }
        }
    }

    // This factory lets the caller supply a device ID, repository, optional saved state,
    // invalidation store and clock when the ViewModel is created.
    class Factory(
        private val deviceId: String,
        private val cloudRepository: CloudRepository,
        private val savedStateHandle: SavedStateHandle? = null,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // 未提供 SavedStateHandle 时按设备 ID 新建一个，并始终写入当前设备 ID。
            val stateHandle = savedStateHandle ?: SavedStateHandle(mapOf("deviceId" to deviceId))
            // The key is written even into a handle that was passed in, so the factory's deviceId
            // replaces any stored value.
            stateHandle["deviceId"] = deviceId
            return CloudHistoryViewModel(
                stateHandle,
                cloudRepository,
                cloudRefreshInvalidationStore,
                nowProvider
            ) as T
        }
    }

    companion object {
        // 云历史页面常用作返回后确认结果的入口，自动静默刷新不宜过于频繁。
        private const val AUTO_REFRESH_STALE_WINDOW_MS = 10 * 60_000L
        private const val STATE_ITEMS_KEY: String = "cloud_history_items"

        private fun initialState(savedStateHandle: SavedStateHandle): CloudHistoryUiState {
            // 从保存状态恢复订单，去重后映射为 UI 列表。
            val items = savedStateHandle.get<List<SavedCloudServiceOrder>>(STATE_ITEMS_KEY)
                .orEmpty()
                .map { it.toCloudServiceOrder() }
            val normalizedItems = deduplicateCloudHistoryOrdersByIdentity(items)
            val cachedItems = normalizedItems.map { mapOrderToUi(it) }
            // isLoading starts as true exactly when nothing was restored, which is the case where
            // init starts the first load.
            return CloudHistoryUiState(isLoading = cachedItems.isEmpty(), items = cachedItems)
        }

        /**
         * The first order with each identity is kept, and the original order of the list is
         * preserved. For example, with orders A, B and A2, where A2 has the same identity as A,
         * the result is A, B.
         */
        private fun deduplicateCloudHistoryOrdersByIdentity(orders: List<CloudServiceOrder>): List<CloudServiceOrder> {
            if (orders.isEmpty()) {
                return emptyList()
            }
            val seen = HashSet<String>()
            val deduplicated = ArrayList<CloudServiceOrder>()
            for (order in orders) {
                if (seen.add(cloudHistoryOrderIdentity(order))) {
                    deduplicated += order
                }
            }
            return deduplicated
        }

        /**
         * The identity is the trimmed orderId. If that is blank, it falls back to trimmed
         * deviceId:beginTime, so an order with ID " ", device "d1" and begin time "t0" becomes
         * "d1:t0".
         */
        private fun cloudHistoryOrderIdentity(order: CloudServiceOrder): String {
            val orderId = order.orderId.trim()
            return if (orderId.isBlank()) {
                "${order.deviceId.trim()}:${order.beginTime.trim()}"
            } else {
                orderId
            }
        }

        private fun mapOrderToUi(order: CloudServiceOrder): CloudHistoryItemUi {
            // 云历史展示既要覆盖状态类型，也要区分录影类型。
            val (status, color) = when (order.type) {
                1 -> UiText.Resource(R.string.cloud_history_activated) to R.color.title_blue
                2 -> UiText.Resource(R.string.cloud_history_wait_active) to R.color.cloud_history_wait_color
                3 -> UiText.Resource(R.string.cloud_history_expired) to R.color.generalDetailTextColor
                else -> UiText.Resource(R.string.global_operation_failed) to R.color.generalDetailTextColor
            }
            val recordTypeText = when (order.recordType) {
                1 -> UiText.Resource(R.string.cloud_record_allday)
                2 -> UiText.Resource(R.string.cloud_record_alarm)
                3 -> UiText.Resource(R.string.cloud_record_alarm_pic)
                else -> UiText.Resource(R.string.global_operation_failed)
            }
            // 录影类型为 3 时，到期时间、服务月数与循环天数均显示为永不过期。
            val endTimeDisplay = if (order.recordType == 3) UiText.Resource(R.string.cloud_never_expire) else UiText.Dynamic(order.endTime)
            // A blank saveDay is shown as "--" inside the cycle-day format, instead of an empty
            // gap.
            val cycleDayDisplay = if (order.recordType == 3) {
                UiText.Resource(R.string.cloud_never_expire)
            } else {
                val cycleDay = order.saveDay.trim().ifBlank { "--" }
                UiText.Resource(R.string.cloud_history_cycle_day_format, listOf(cycleDay))
            }
            val monthCountDisplay = if (order.recordType == 3) {
                UiText.Resource(R.string.cloud_never_expire)
            } else {
                UiText.Resource(R.string.cloud_history_service_month_format, listOf(order.monthCount))
            }
            return CloudHistoryItemUi(
                order.orderId,
                order.deviceId,
                recordTypeText,
                monthCountDisplay,
                cycleDayDisplay,
                order.beginTime,
                endTimeDisplay,
                status,
                color
            )
        }

    }

    // This is the payload the scheduler passes back to the load block. reason is carried along but
    // not read by the load block.
    private data class CloudHistoryLoadRequest(
        val reason: PageRefreshReason,
        val showLoading: Boolean,
        val useRefreshIndicator: Boolean,
        val bypassCache: Boolean
    )

}
