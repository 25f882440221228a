/*
 * Drives a cloud playback screen for one device. It loads the recorded segments of a chosen day
 * into the UI state and, when a second on the timeline is picked, asks the repository for signed
 * source URLs and publishes a play request for the player. Day changes, reloads and refreshes all
 * go through load, which keeps only the latest request and drains it on a single-flight chain,
 * while every play goes through playAtSecond. Both paths use counters (loadToken, playToken) so
 * that results of superseded calls are dropped. Playback is allowed only while segmentsDay equals
 * day; otherwise a replay target waits in pendingReplayPosition until that day's load finishes.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * 云回放页状态模型。
 */
class CloudPlaybackViewModel(
    private val deviceId: String,
    private val cloudRepository: CloudRepository,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<CloudPlaybackUiState>(
    CloudPlaybackUiState(
        day = todayString(nowProvider()),
        segmentsDay = todayString(nowProvider())
    )
) {
    // Incremented on every accepted load call and copied into the request; performLoad ignores
    // success and error results whose token no longer equals this value.
    private var loadToken = 0L
    // Holds only the newest load request; a request overwritten before the drain loop takes it is
    // never performed.
    private var pendingLoadRequest: CloudPlaybackLoadRequest? = null
    // A day and second to start playing once that day's segments arrive; cleared when that day's
    // load succeeds or fails.
    private var pendingReplayPosition: CloudPlaybackTimelinePosition? = null
    // Counts published play requests; its value keeps request keys distinct even when the same
    // time is played twice.
    private var playSequence = 0L
    // Incremented on each playAtSecond call, so a signed-URL success that returns after a newer
    // call has started is discarded.
    private var playToken = 0L
    // With no replay, a collector that subscribes later misses earlier requests; with one buffer
    // slot and DROP_OLDEST a newer request replaces an unconsumed older one.
    private val _playRequests = MutableSharedFlow<CloudPlaybackPlayRequest>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val playRequests: SharedFlow<CloudPlaybackPlayRequest> = _playRequests.asSharedFlow()
    // Shared by every load call so that all loads run through one single-flight chain.
    private val loadAction = SingleFlightAction()

    // Uses the cache and the full loading state for the initial day, which comes from nowProvider.
    init {
        // 首次进入直接拉当天录像。
        load(day = uiState.value.day, showLoading = true, isRefresh = false, bypassCache = false)
    }

    // Stops every progress flag; the error view and message appear only when no segments are
    // shown, otherwise the existing timeline stays visible.
    override fun onUnhandledException(t: Throwable) {
        setState { state ->
            state.copy(
                isLoading = false,
                isError = state.segments.isEmpty(),
                errorMessage = if (state.segments.isEmpty()) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                },
                isRefreshing = false,
                isResolvingPlayback = false
            )
        }
    }

    /**
     * 手动重试当前日期录像查询。
     */
    fun reload() {
        // The full loading state is used only while nothing is on screen; otherwise the reload
        // runs quietly over the existing segments.
        load(
            day = uiState.value.day,
            showLoading = uiState.value.segments.isEmpty(),
            isRefresh = false,
            bypassCache = false
        )
    }

    /**
     * 手动刷新当前日期录像查询，跳过缓存。
     */
    fun refresh() {
        load(day = uiState.value.day, showLoading = false, isRefresh = true, bypassCache = true)
    }

    /**
     * 主动选择日期，切换后重新拉取录像数据。
     */
    fun selectDay(day: String) {
        // Blank input and the already selected day are ignored, so neither triggers a reload.
        val normalized = day.trim()
        if (normalized.isBlank() || normalized == uiState.value.day) return
        // The day changes before the load while segmentsDay keeps its old value, so until the new
        // segments arrive hasFreshSegmentsForSelectedDay is false and timeline taps do not start
        // playback.
        setState { it.copy(day = normalized) }
        load(day = normalized, showLoading = false, isRefresh = false, bypassCache = true)
    }

    /**
     * 切换到前一天并拉取录像数据。
     */
    fun selectPreviousDay() {
        shiftDay(-1)
    }

    /**
     * 切换到后一天并拉取录像数据。
     */
    fun selectNextDay() {
        shiftDay(1)
    }

    /**
     * 选择当天时间轴位置，不自动触发播放。
     */
    fun selectSecond(second: Int) {
        // The upper bound is 86400 so the very end of the day can be selected; playAtSecond later
        // clamps to 86399.
        setState { it.copy(selectedSecond = second.coerceIn(0, 86400)) }
    }

    /**
     * 在当前选择的时间轴位置查询签名 URL 并播放。
     */
    fun playSelectedSecond() {
        playSecondIfRecorded(uiState.value.selectedSecond)
    }

    /**
     * 跳到指定时间轴位置播放；当天录像分段未就绪时先重新拉取录像再播放。
     */
    internal fun replayFromTimelinePosition(position: CloudPlaybackTimelinePosition) {
        val normalized = position.day.trim()
        if (normalized.isBlank()) return
        val second = position.second.coerceIn(0, 86400)
        val sameDay = normalized == uiState.value.day
        val sameSecond = second == uiState.value.selectedSecond
        // State is written only when the day or second actually changed.
        if (!sameDay || !sameSecond) {
            setState { it.copy(day = normalized, selectedSecond = second) }
        }
        // Plays at once only when the segments on screen belong to this day and cover the second;
        // another day, stale segments or an uncovered second all lead to the forced reload below.
        if (sameDay && hasFreshSegmentsForSelectedDay() && hasRecordAtSecond(second)) {
            playAtSecond(second)
            return
        }
        // Kept until performLoad finishes this day's load, which then plays here or shows a
        // no-record toast. Example: a replay to another day sets day, reloads it bypassing the
        // cache, and starts after success.
        pendingReplayPosition = CloudPlaybackTimelinePosition(day = normalized, second = second).coerce()
        load(day = normalized, showLoading = false, isRefresh = false, bypassCache = true)
    }

    /**
     * 在点击的录像分段起始位置查询签名 URL 并播放。
     */
    fun playSegment(segment: CloudPlaybackSegmentUi) {
        playSecondIfRecorded(segment.beginSecond)
    }

    /**
     * 仅在当前时间有录像分段时查询并播放。
     */
    fun playSecondIfRecorded(second: Int) {
        val normalizedSecond = second.coerceIn(0, 86400)
        // The marker moves even when nothing is played.
        setState { it.copy(selectedSecond = normalizedSecond) }
        // Returns without a toast while another day's segments are still shown, since coverage
        // cannot be judged yet.
        if (!hasFreshSegmentsForSelectedDay()) return
        if (!hasRecordAtSecond(normalizedSecond)) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_no_record_data)))
            return
        }
        playAtSecond(normalizedSecond)
    }

    /**
     * 同步播放器给出的播放位置到页面状态，不重新签名；跨天时重新拉取录像列表。
     */
    internal fun syncPlaybackTimelinePosition(position: CloudPlaybackTimelinePosition) {
        val normalizedDay = position.day.trim()
        if (normalizedDay.isBlank()) return
        val second = position.second.coerceIn(0, 86400)
        val sameDay = normalizedDay == uiState.value.day
        val sameSecond = second == uiState.value.selectedSecond
        // A move within the same day only updates the marker; no new signed URLs are requested.
        if (sameDay && !sameSecond) {
            setState { it.copy(selectedSecond = second) }
            return
        }
        if (sameDay && sameSecond) return
        // Playback crossing into another day switches the selected day and loads its segments,
        // using the cache unlike selectDay.
        setState { it.copy(day = normalizedDay, selectedSecond = second) }
        load(day = normalizedDay, showLoading = false, isRefresh = false, bypassCache = false)
    }

    /**
     * 对指定秒发起签名 URL 查询，并发出播放请求。
     */
    private fun playAtSecond(second: Int) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        val requestedDay = uiState.value.day.trim()
        // Clamped one lower than elsewhere so the formatted time stays inside the requested day.
        val clickSecond = second.coerceIn(0, 86399)
        val selectedTime = formatSecondOfDay(clickSecond)
        // The repository receives the day and the formatted time joined by one space.
        val beginTime = "$requestedDay $selectedTime"
        // Taken before launching, so a later call increments playToken and turns this result
        // stale.
        val token = ++playToken
        launchCatching {
            setState { it.copy(isResolvingPlayback = true) }
            // The finally block clears isResolvingPlayback on success, error, stale result and
            // exception alike.
            try {
                when (val result = cloudRepository.loadCloudPlaybackSignedUrls(normalizedDeviceId, beginTime)) {
                    is AppResult.Success -> {
                        // Only successes are checked against the token; an error from a superseded
                        // call is still shown as a toast.
                        if (token != playToken) return@launchCatching
                        // Items with a blank URL are dropped, and negative timestamps are raised
                        // to 0.
                        val playableSegments = result.data.mapNotNull { item ->
                            val url = item.fileUrl.trim().takeIf(String::isNotBlank)
                            url?.let {
                                CloudPlaybackSignedSource(
                                    url = it,
                                    beginSeconds = item.timestampBeginSeconds.coerceAtLeast(0L),
                                    endSeconds = item.timestampEndSeconds.coerceAtLeast(0L)
                                )
                            }
                        }
                        if (playableSegments.isEmpty()) {
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_no_record_data)))
                        } else {
                            // The start position comes from the returned items' begin times, with
                            // the requested day and the unclamped second as fallback.
                            val anchorPosition = resolvePlaybackAnchorPosition(
                                fallbackDay = requestedDay,
                                fallbackSecond = second,
                                itemBeginSeconds = playableSegments.map { it.beginSeconds }
                            )
                            // Moves day and marker to the anchor before publishing; an anchor on
                            // another day also starts a load of that day.
                            syncPlaybackTimelinePosition(anchorPosition)
                            val sequence = ++playSequence
                            // The key joins the anchor day, the clicked time and the sequence.
                            // Each duration is the item's span in milliseconds, e.g. begin 100 and
                            // end 160 give 60000, and an end before its begin gives 0.
                            val request = CloudPlaybackPlayRequest(
                                key = "${anchorPosition.day} $selectedTime #$sequence",
                                titleText = selectedTime,
                                day = anchorPosition.day,
                                startSecond = anchorPosition.second,
                                urls = playableSegments.map { it.url },
                                itemDurationsMs = playableSegments.map {
                                    (it.endSeconds - it.beginSeconds).coerceAtLeast(0L) * 1000L
                                },
                                itemBeginSeconds = playableSegments.map { it.beginSeconds },
                                itemEndSeconds = playableSegments.map { it.endSeconds },
                                sequence = sequence
                            )
                            if (!_playRequests.tryEmit(request)) {
                                _playRequests.emit(request)
                            }
                        }
                    }

                    is AppResult.Error -> {
                        emitEvent(UiEvent.Toast(result.message))
                    }
                }
            } finally {
                setState { it.copy(isResolvingPlayback = false) }
            }
        }
    }

    /**
     * 执行录像查询，空结果与错误结果都通过统一状态展示。
     */
    private fun load(day: String, showLoading: Boolean, isRefresh: Boolean, bypassCache: Boolean) {
        val normalizedDeviceId = deviceId.trim()
        val normalizedDay = day.trim()
        // A blank device id fails the screen with an error state and a toast instead of calling
        // the repository.
        if (normalizedDeviceId.isBlank()) {
            setState {
                it.copy(
                    isLoading = false,
                    isError = true,
                    errorMessage = UiText.Resource(R.string.device_not_found),
                    isRefreshing = false
                )
            }
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        // A blank day is ignored without any state change.
        if (normalizedDay.isBlank()) return
        // Each accepted call gets a new token, so a load still in flight for an earlier call has
        // its result ignored.
        loadToken += 1L
        pendingLoadRequest = CloudPlaybackLoadRequest(
            day = normalizedDay,
            showLoading = showLoading,
            isRefresh = isRefresh,
            bypassCache = bypassCache,
            token = loadToken
        )
        // Exceptions from the chain go to onUnhandledException, which resets the progress flags.
        launchSingleFlightCatching(
            scope = viewModelScope,
            action = loadAction,
            onError = ::onUnhandledException
        ) {
            drainPendingLoads(normalizedDeviceId)
        }
    }

    /**
     * 单飞执行链只处理最新一次录像查询请求。
     */
    private suspend fun drainPendingLoads(deviceId: String) {
        // Clearing the request before performing it lets calls made during performLoad store a new
        // one, which the next turn picks up; the loop ends when nothing is pending.
        while (true) {
            val request = pendingLoadRequest ?: return
            pendingLoadRequest = null
            performLoad(deviceId, request)
        }
    }

    /**
     * 执行一次录像分段加载，并丢弃令牌已过期的结果。
     */
    private suspend fun performLoad(deviceId: String, request: CloudPlaybackLoadRequest) {
        // At most one indicator turns on: refreshing for refresh, full loading for showLoading,
        // none for quiet loads; every mode clears a previous error.
        if (request.isRefresh) {
            setState { it.copy(isRefreshing = true, isError = false, errorMessage = null) }
        } else if (request.showLoading) {
            setState { it.copy(isLoading = true, isError = false, errorMessage = null, isRefreshing = false) }
        } else {
            setState { it.copy(isError = false, errorMessage = null) }
        }
        when (
            val result = if (request.bypassCache) {
                cloudRepository.refreshCloudRuler(deviceId, request.day)
            } else {
                cloudRepository.loadCloudRuler(deviceId, request.day)
            }
        ) {
            is AppResult.Success -> {
                // A newer load was requested, so this result is discarded and the newer one sets
                // the state.
                if (request.token != loadToken) return
                val segments = result.data.map { segment ->
                    val beginSecond = segment.timestampBeginSeconds.toSecondOfDay(segment.timeBegin)
                    val endSecond = segment.timestampEndSeconds.toSecondOfDay(segment.timeEnd)
                    // An end earlier than its begin runs to the end of the day, e.g. begin 86000
                    // and end 300 become 86000..86400.
                    CloudPlaybackSegmentUi(
                        timeBegin = segment.timeBegin,
                        timeEnd = segment.timeEnd,
                        beginSecond = beginSecond,
                        endSecond = if (endSecond < beginSecond) 86400 else endSecond
                    )
                }
                // 按新的录像分段修正当前选中秒。
                val selectedSecond = resolveSelectedSecond(
                    currentSecond = uiState.value.selectedSecond,
                    segments = segments
                )
                // Writing segmentsDay together with segments marks the timeline as belonging to
                // request.day, making it fresh again when that equals the selected day.
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isError = false,
                        errorMessage = null,
                        segmentsDay = request.day,
                        selectedSecond = selectedSecond,
                        segments = segments
                    )
                }
                val pendingPosition = pendingReplayPosition
                // A pending replay fires only for its own day; a position for another day keeps
                // waiting.
                if (pendingPosition != null && pendingPosition.day.trim() == request.day) {
                    pendingReplayPosition = null
                    // Checked against the segments just stored.
                    if (hasRecordAtSecond(pendingPosition.second)) {
                        playAtSecond(pendingPosition.second)
                    } else {
                        emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloud_no_record_data)))
                    }
                }
            }

            is AppResult.Error -> {
                if (request.token != loadToken) return
                // A failed load for the pending day drops the replay so a later success does not
                // start it.
                if (pendingReplayPosition?.day?.trim() == request.day) {
                    pendingReplayPosition = null
                }
                // Existing segments stay on screen without the error view after a quiet or refresh
                // load; segmentsDay is left unchanged, so segments of another day keep playback
                // blocked.
                if (uiState.value.segments.isEmpty() || request.showLoading) {
                    setState { it.copy(isLoading = false, isRefreshing = false, isError = true, errorMessage = result.message) }
                } else {
                    setState { it.copy(isLoading = false, isRefreshing = false) }
                }
                emitEvent(UiEvent.Toast(result.message))
            }
        }
    }

    /**
     * 按当前日期向前或向后切换，并触发一次录像查询。
     */
    private fun shiftDay(offset: Int) {
        // A null from shiftDayString leaves the day unchanged.
        val shifted = shiftDayString(uiState.value.day, offset) ?: return
        // Goes through selectDay, so the new day is loaded bypassing the cache.
        selectDay(shifted)
    }

    /**
     * 判断指定秒是否落在任一录像分段中。
     */
    private fun hasRecordAtSecond(second: Int): Boolean {
        val normalizedSecond = second.coerceIn(0, 86400)
        // Both ends count: with a segment 3600..3660, seconds 3600 and 3660 match. Segments of any
        // day are checked, so callers check freshness first.
        return uiState.value.segments.any { segment ->
            normalizedSecond in segment.beginSecond..segment.endSecond
        }
    }

    /**
     * 判断当前录像分段是否属于所选日期。
     */
    private fun hasFreshSegmentsForSelectedDay(): Boolean {
        val state = uiState.value
        // Both sides are trimmed before comparing.
        return state.day.trim() == state.segmentsDay.trim()
    }

    /**
     * ViewModel 工厂，注入设备 ID 与仓库。
     */
    class Factory(
        private val deviceId: String,
        private val cloudRepository: CloudRepository,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        // The cast is unchecked: a CloudPlaybackViewModel is built for whatever modelClass is
        // requested.
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return CloudPlaybackViewModel(deviceId, cloudRepository, nowProvider) as T
        }
    }
}
