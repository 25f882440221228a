/*
 * Loads the message tab's device list and latest messages and pages them into MessageUiState.
 * Every entry point (init, refresh, reload, onStart, selectDevice, applySharedSelection,
 * refreshForPushOpen) funnels into reloadAll with different flags. Each load runs through
 * LatestRefreshScheduler and writes state only while its token is still the latest, so an older
 * load cannot overwrite a newer one. The fetched list is kept in allMessages, and loadMore grows
 * the visible prefix by PAGE_SIZE without touching the network. The selected device is also saved
 * in MediaOperatePrefs, and reloadAll reads it back as its fallback choice.
 */
package com.pelvivio.look_cam.ui.message

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.message.MessageRepository
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.LatestRefreshScheduler
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName
import java.util.concurrent.CancellationException

/**
 * nowProvider is only handed to AutoRefreshGate, so injecting a fixed clock controls the staleness
 * timing. messageRefreshInvalidationStore may be null, in which case onStart passes null to
 * syncDirty.
 */
class MessageViewModel(
    private val repository: MessageRepository,
    private val deviceRepository: DeviceRepository,
    private val operatePrefs: MediaOperatePrefs,
    private val messageRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<MessageUiState>(MessageUiState()) {
    // Full mapped result of the last successful load. The state's messages list is only a prefix
    // of this list's filtered view, and loadMore slices further pages from here. It is reset to
    // empty when no devices exist.
    private var allMessages: List<MessageItemUi> = emptyList()
    private val autoRefreshGate = AutoRefreshGate(nowProvider = nowProvider)
    // The staleness window is 10 × 60 × 1000 = 600,000 ms, or ten minutes, and is consulted by the
    // gate's shouldRefresh check in onStart.
    private val autoRefreshPolicy = AutoRefreshPolicy(
        staleWindowMs = AUTO_REFRESH_STALE_WINDOW_MS
    )
    // Each submit carries a token. The isLatest checks inside reloadAll's block drop all remaining
    // work for a request that has been superseded.
    private val loadScheduler = LatestRefreshScheduler<MessageLoadRequest>()

    // The first load starts as soon as the view model is created. It uses the full-screen loading
    // state and forces no device, so the saved preference or the first option decides.
    init {
        reloadAll(
            reason = PageRefreshReason.Initial,
            showLoading = true,
            useRefreshIndicator = false
        )
    }

    // Mirrors the catch in reloadAll. It clears every busy flag and shows a full error only when
    // nothing is on screen. With messages already visible, the list stays and errorMessage is
    // cleared.
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                isError = it.messages.isEmpty(),
                errorMessage = if (it.messages.isEmpty()) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                }
            )
        }
    }

    // With no device options yet, the toast is emitted but the reload still runs, because it also
    // refetches the device list. bypassCache routes the message fetch to refreshLatestMessages.
    fun refresh() {
        if (uiState.value.deviceOptions.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_device_go_video_page)))
        }
        reloadAll(
            reason = PageRefreshReason.PullToRefresh,
            showLoading = false,
            useRefreshIndicator = true,
            bypassCache = true
        )
    }

    // Takes the path that may use loadLatestMessages and keeps the current number of visible rows.
    // No device is forced, so the saved preference decides. The full-screen spinner shows only
    // when the list is empty.
    fun reload() {
        reloadAll(
            reason = PageRefreshReason.Initial,
            showLoading = uiState.value.messages.isEmpty(),
            useRefreshIndicator = false,
            preserveVisibleCount = true
        )
    }

    // Feeds the invalidation store's latest marker for the current device to the gate before
    // asking it, so the gate's decision can account for external invalidations.
    fun onStart() {
        autoRefreshGate.syncDirty(
            messageRefreshInvalidationStore?.latestFor(uiState.value.selectedDeviceId)
        )
        // The gate decides from the policy, whether content is present and whether the page is in
        // error. When it declines, nothing is reloaded.
        if (!autoRefreshGate.shouldRefresh(
                policy = autoRefreshPolicy,
                hasContent = uiState.value.messages.isNotEmpty(),
                isError = uiState.value.isError
            )
        ) {
            return
        }
        // Keeps the current device and row count and refreshes behind the indicator instead of
        // blanking the list.
        reloadAll(
            reason = PageRefreshReason.Resume,
            showLoading = false,
            useRefreshIndicator = true,
            forcedDeviceId = uiState.value.selectedDeviceId,
            bypassCache = true,
            preserveVisibleCount = true
        )
    }

    // Purely local paging over allMessages; there is no repository call.
    fun loadMore() {
        val state = uiState.value
        // Ignored while any load flag is set or when the filtered list is already fully shown.
        if (state.isLoading || state.isRefreshing || state.isLoadingMore || !state.canLoadMore) {
            return
        }
        setState { it.copy(isLoadingMore = true) }

        // Applies the same device filter that reloadAll used, so the new page extends the visible
        // prefix.
        val filtered = filterMessages(allMessages, state.selectedDeviceId)
        // Example: with 50 visible of 120 filtered, nextSize is 100 and canLoadMore stays true.
        // The next call gives min(150, 120) = 120, and canLoadMore becomes false.
        val nextSize = (state.messages.size + PAGE_SIZE).coerceAtMost(filtered.size)
        val nextPage = filtered.take(nextSize)
        setState {
            it.copy(
                isLoadingMore = false,
                messages = nextPage,
                canLoadMore = filtered.size > nextPage.size
            )
        }
    }

    // A pure lookup: it computes what a shared selection would resolve to against the loaded
    // options and the saved last device, without changing any state.
    fun resolveSharedSelection(
        selection: SharedDeviceSelection
    ): MessageSharedSelectionResolution {
        return resolveMessageSharedSelection(
            selection = selection,
            deviceOptions = uiState.value.deviceOptions,
            lastOperateDeviceId = operatePrefs.lastDevFileOperateDeviceId
        )
    }

    // Blank or whitespace ids become null. Re-selecting the current device is a no-op unless
    // forceReloadWhenUnchanged is set. The choice is saved to prefs first. If the forced id is not
    // among the fetched options, reloadAll's fallback reads the same saved id and then falls back
    // to the first option.
    fun selectDevice(deviceId: String?, forceReloadWhenUnchanged: Boolean = false) {
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        if (!forceReloadWhenUnchanged && normalized == uiState.value.selectedDeviceId) return
        operatePrefs.lastDevFileOperateDeviceId = normalized
        applySelectionLoadingState(normalized)
        reloadAll(
            reason = PageRefreshReason.SelectionChanged,
            showLoading = true,
            useRefreshIndicator = false,
            forcedDeviceId = normalized,
            bypassCache = true
        )
    }

    // Checks the already-loaded options first and loads devices only on a miss. A
    // device-repository error yields an empty list, so the result is null, as it is for a blank or
    // unknown id.
    suspend fun findAvailablePushDeviceId(deviceId: String): String? {
        val normalized = deviceId.trim()
        if (normalized.isBlank()) return null
        if (uiState.value.deviceOptions.any { it.deviceId == normalized }) {
            return normalized
        }

        return loadDevices().firstOrNull { it.deviceId == normalized }?.deviceId
    }

    // Keeps the current device and visible row count and forces refreshLatestMessages. The
    // full-screen spinner shows only if the list is empty.
    fun refreshForPushOpen() {
        reloadAll(
            reason = PageRefreshReason.ExternalInvalidation,
            showLoading = uiState.value.messages.isEmpty(),
            useRefreshIndicator = false,
            forcedDeviceId = uiState.value.selectedDeviceId,
            preserveVisibleCount = true,
            bypassCache = true
        )
    }

    // Resolves the selection and, when it names a different device, applies it the way
    // selectDevice does. The resolution's write-back fields are not applied here; they are
    // returned for the caller. A null effective id that equals a null current selection returns
    // without reloading.
    fun applySharedSelection(
        selection: SharedDeviceSelection
    ): MessageSharedSelectionResolution {
        val resolution = resolveSharedSelection(selection)
        val targetDeviceId = resolution.effectiveDeviceId
        if (targetDeviceId == uiState.value.selectedDeviceId) {
            return resolution
        }

        // May store null when the selection resolved to no device.
        operatePrefs.lastDevFileOperateDeviceId = targetDeviceId
        applySelectionLoadingState(targetDeviceId)
        reloadAll(
            reason = PageRefreshReason.SelectionChanged,
            showLoading = true,
            useRefreshIndicator = false,
            forcedDeviceId = targetDeviceId,
            bypassCache = true
        )
        return resolution
    }

    // Opens the message's first file in the in-app preview as a one-item list starting at index 0,
    // with datetime passed as the start path. A missing or blank URL only shows a toast.
    fun onMessageClick(item: MessageItemUi) {
        val url = item.firstFileUrl?.trim().orEmpty()
        if (url.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.message_open_unavailable)))
            return
        }
        emitEvent(
            UiEvent.OpenLocalMediaPreview(
                owner = UiEvent.TopLevelTabOwner.MESSAGE,
                mediaPreviewStartIndex = 0,
                mediaPreviewSource = "message",
                mediaPreviewStartPath = item.datetime,
                urlList = listOf(url)
            )
        )
    }

    // Uses the same URL rule as onMessageClick but emits a browser event instead.
    fun openInBrowser(item: MessageItemUi) {
        val url = item.firstFileUrl?.trim().orEmpty()
        if (url.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.message_open_unavailable)))
            return
        }
        emitEvent(UiEvent.OpenBrowser(url))
    }

    // The single load pipeline runs in order: set the busy flags, fetch devices, pick the target
    // device, publish options, fetch messages, then publish the first page or an error. The token
    // is checked after each suspension and before each state write. A stale request returns
    // without writing anything further.
    private fun reloadAll(
        reason: PageRefreshReason,
        showLoading: Boolean,
        useRefreshIndicator: Boolean,
        forcedDeviceId: String? = null,
        bypassCache: Boolean = false,
        preserveVisibleCount: Boolean = false
    ) {
        loadScheduler.submit(
            scope = viewModelScope,
            request = MessageLoadRequest(
                reason = reason,
                showLoading = showLoading,
                useRefreshIndicator = useRefreshIndicator,
                forcedDeviceId = forcedDeviceId,
                bypassCache = bypassCache,
                preserveVisibleCount = preserveVisibleCount
            )
        ) { refresh ->
            val request = refresh.value
            val token = refresh.token
            try {
                // Recorded before any work, so the gate sees the attempt even if this load fails
                // or is superseded.
                autoRefreshGate.markAttempt()
                // Captured before any state change, so preserveVisibleCount can restore the row
                // count the user had.
                val currentVisibleCount = uiState.value.messages.size

                // The refresh indicator takes precedence over showLoading. The last branch clears
                // the other busy flags without touching isLoading.
                if (request.useRefreshIndicator) {
                    if (!setStateIfLatest(token) {
                            copy(
                                isRefreshing = true,
                                isLoadingMore = false,
                                isError = false,
                                errorMessage = null
                            )
                        }) {
                        return@submit
                    }
                } else if (request.showLoading) {
                    if (!setStateIfLatest(token) {
                            copy(
                                isLoading = true,
                                isRefreshing = false,
                                isLoadingMore = false,
                                isError = false,
                                errorMessage = null
                            )
                        }) {
                        return@submit
                    }
                } else {
                    if (!setStateIfLatest(token) {
                            copy(
                                isRefreshing = false,
                                isLoadingMore = false,
                                isError = false,
                                errorMessage = null
                            )
                        }) {
                        return@submit
                    }
                }

                // Device failures arrive as an empty list. Below, that shows an empty page without
                // an error.
                val devices = loadDevices()
                if (!loadScheduler.isLatest(token)) {
                    return@submit
                }
                val options = devices.map {
                    MessageDeviceOption(
                        deviceId = it.deviceId,
                        alias = it.alias
                    )
                }
                // Example: forced "A" with options [B, C] and saved "C" gives C. Nothing forced
                // and nothing saved gives B. No options gives null.
                val requestSelection = request.forcedDeviceId?.trim()?.takeIf { it.isNotBlank() }
                val sharedSelection = operatePrefs.lastDevFileOperateDeviceId
                // Prefer the requested device, then the last operated one, then the first available.
                val targetDeviceId = when {
                    requestSelection != null && options.any { it.deviceId == requestSelection } -> {
                        requestSelection
                    }
                    !sharedSelection.isNullOrBlank() && options.any { it.deviceId == sharedSelection } -> {
                        sharedSelection
                    }
                    options.isNotEmpty() -> options.first().deviceId
                    else -> null
                }
                // The saved id is cleared only when there are no devices. A saved id that is
                // merely absent from non-empty options is kept.
                if (options.isEmpty()) {
                    operatePrefs.lastDevFileOperateDeviceId = null
                }
                // Options and selection are published before the message fetch, so the device
                // picker updates even if the messages then fail.
                if (!setStateIfLatest(token) {
                        copy(
                            selectedDeviceId = targetDeviceId,
                            selectedDeviceLabel = buildSelectedDeviceLabel(targetDeviceId, options),
                            deviceOptions = options,
                            isError = false,
                            errorMessage = null
                        )
                    }) {
                    return@submit
                }

                // With no devices, the page is empty without an error and the message repository
                // is never called.
                if (options.isEmpty()) {
                    allMessages = emptyList()
                    setStateIfLatest(token) {
                        copy(
                            messages = emptyList(),
                            canLoadMore = false,
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            isError = false,
                            errorMessage = null
                        )
                    }
                    return@submit
                }

                // Only requests with neither flag (init and reload) may use loadLatestMessages.
                // Every other entry point calls refreshLatestMessages. Both are asked for at most
                // QUERY_LIMIT messages.
                val result = if (request.useRefreshIndicator || request.bypassCache) {
                    repository.refreshLatestMessages(
                        deviceId = targetDeviceId,
                        limit = QUERY_LIMIT
                    )
                } else {
                    repository.loadLatestMessages(
                        deviceId = targetDeviceId,
                        limit = QUERY_LIMIT
                    )
                }
                if (!loadScheduler.isLatest(token)) {
                    return@submit
                }

                when (result) {
                    is AppResult.Success -> {
                        // Aliases come from the options just published. A missing or blank alias
                        // falls back to the raw device id.
                        val aliasMap = options.associate { it.deviceId to it.alias }
                        allMessages = result.data.map { message ->
                            MessageItemUi(
                                id = message.id,
                                deviceId = message.deviceId,
                                deviceAlias = aliasMap[message.deviceId].orEmpty().ifBlank { message.deviceId },
                                typeLabel = typeLabel(message.type),
                                datetime = message.datetime,
                                firstFileUrl = message.fileUrls.firstOrNull()
                            )
                        }
                        // Success is marked only here, after a successful message fetch, and not
                        // on errors or device-less pages.
                        autoRefreshGate.markSuccess()

                        val filtered = filterMessages(allMessages, targetDeviceId)
                        // Example: with 130 rows visible before a resume, the first page has 130
                        // rows. With 20 visible it has 50, since PAGE_SIZE is the minimum.
                        val nextPageSize = if (request.preserveVisibleCount) {
                            currentVisibleCount.coerceAtLeast(PAGE_SIZE)
                        } else {
                            PAGE_SIZE
                        }
                        val firstPage = filtered.take(nextPageSize)
                        if (!setStateIfLatest(token) {
                                copy(
                                    isLoading = false,
                                    isRefreshing = false,
                                    isLoadingMore = false,
                                    isError = false,
                                    errorMessage = null,
                                    messages = firstPage,
                                    canLoadMore = filtered.size > firstPage.size
                                )
                            }) {
                            return@submit
                        }
                        // Only a pull-to-refresh reads the repository's sync warning, and only
                        // after the page has been applied.
                        if (request.reason == PageRefreshReason.PullToRefresh) {
                            repository.consumeLastSyncWarning()?.let { warning ->
                                emitEvent(UiEvent.Toast(warning))
                            }
                        }
                    }

                    is AppResult.Error -> {
                        // Reads the state at this moment, not at request start. With rows visible
                        // and no full-screen load requested, the old list stays and the failure is
                        // only toasted. Otherwise the page switches to the error state and also
                        // toasts.
                        if (uiState.value.messages.isNotEmpty() && !request.showLoading) {
                            if (!setStateIfLatest(token) {
                                    copy(
                                        isLoading = false,
                                        isRefreshing = false,
                                        isLoadingMore = false
                                    )
                                }) {
                                return@submit
                            }
                            emitEvent(UiEvent.Toast(result.message))
                        } else {
                            if (!setStateIfLatest(token) {
                                    copy(
                                        isLoading = false,
                                        isRefreshing = false,
                                        isLoadingMore = false,
                                        isError = true,
                                        errorMessage = result.message
                                    )
                                }) {
                                return@submit
                            }
                            emitEvent(UiEvent.Toast(result.message))
                        }
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                // Any other failure clears the busy flags, and the full error shows only when no
                // messages are displayed.
                setStateIfLatest(token) {
                    copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        isError = messages.isEmpty(),
                        errorMessage = if (messages.isEmpty()) {
                            UiText.Resource(R.string.global_refresh_failed)
                        } else {
                            null
                        }
                    )
                }
            }
        }
    }

    // A null or blank id means no filter. Otherwise only exact, case-sensitive matches against the
    // trimmed id are kept.
    private fun filterMessages(
        source: List<MessageItemUi>,
        deviceId: String?
    ): List<MessageItemUi> {
        val target = deviceId?.trim().orEmpty()
        if (target.isBlank()) {
            return source
        }
        return source.filter { it.deviceId == target }
    }

    // Errors become an empty list, so callers cannot tell a failure apart from having no devices.
    private suspend fun loadDevices(): List<Device> {
        return when (val result = deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data
            is AppResult.Error -> emptyList()
        }
    }

    // Shows the new selection immediately, using the options already in state, with a full-screen
    // loading state. It disables loadMore until the reload publishes a page. A device missing from
    // the current options gets an empty alias in its label.
    private fun applySelectionLoadingState(deviceId: String?) {
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        val label = buildSelectedDeviceLabel(normalized, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = normalized,
                selectedDeviceLabel = label,
                isLoading = true,
                isRefreshing = false,
                isLoadingMore = false,
                canLoadMore = false,
                isError = false,
                errorMessage = null
            )
        }
    }

    // Every write inside reloadAll goes through here. When the token is stale it returns false
    // without writing, and callers then stop. The reducer runs on the state current at write time.
    private fun setStateIfLatest(
        token: Long,
        reducer: MessageUiState.() -> MessageUiState
    ): Boolean {
        if (!loadScheduler.isLatest(token)) return false
        setState { reducer() }
        return true
    }

    // A blank id gives an empty label. Otherwise the alias from options is formatted together with
    // the id, and an unknown device gets an empty alias.
    private fun buildSelectedDeviceLabel(deviceId: String?, options: List<MessageDeviceOption>): UiText {
        val target = deviceId?.trim().orEmpty()
        if (target.isBlank()) return UiText.Dynamic("")
        val alias = options.firstOrNull { it.deviceId == target }?.alias.orEmpty()
        return UiText.Dynamic(formatDeviceDisplayName(alias, target))
    }

    // Only the type code 15 gets the audio-motion label. Every other value, known or not, shows
    // the motion label.
    private fun typeLabel(type: Int): UiText {
        return when (type) {
            15 -> UiText.Resource(R.string.message_type_audio_motion)
            else -> UiText.Resource(R.string.message_type_motion)
        }
    }

    // Holds the same dependencies as the constructor and builds a MessageViewModel for any
    // requested class, with an unchecked cast to T.
    class Factory(
        private val repository: MessageRepository,
        private val deviceRepository: DeviceRepository,
        private val operatePrefs: MediaOperatePrefs,
        private val messageRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return MessageViewModel(
                repository = repository,
                deviceRepository = deviceRepository,
                operatePrefs = operatePrefs,
                messageRefreshInvalidationStore = messageRefreshInvalidationStore,
                nowProvider = nowProvider
            ) as T
        }
    }

    // A snapshot of one reloadAll call, handed to the scheduler as the refresh value.
    private data class MessageLoadRequest(
        val reason: PageRefreshReason,
        val showLoading: Boolean,
        val useRefreshIndicator: Boolean,
        val forcedDeviceId: String? = null,
        val bypassCache: Boolean = false,
        val preserveVisibleCount: Boolean = false
    )

    private companion object {
        const val AUTO_REFRESH_STALE_WINDOW_MS = 10 * 60 * 1000L
        /**
         * The number of rows added by each loadMore call, and the minimum size of a first page.
         */
        const val PAGE_SIZE = 50
        /**
         * The limit passed to the repository on each fetch. loadMore never reaches past what that
         * fetch returned.
         */
        const val QUERY_LIMIT = 1000
    }
}


/**
 * A specific device is taken as given after trimming, even if it is not among the options, and is
 * never written back. For All, the chosen device is returned with a write-back marked
 * MessageAutoResolve. Example: saved "Z" with options [A, B] gives A with write-back Device(A).
 * Saved "Z" with no options loaded gives Z. Nothing saved and no options gives null with no
 * write-back.
 */
internal fun resolveMessageSharedSelection(
    selection: SharedDeviceSelection,
    deviceOptions: List<MessageDeviceOption>,
    lastOperateDeviceId: String?,
): MessageSharedSelectionResolution =
    when (selection) {
        is SharedDeviceSelection.Device -> {
            // A blank device id resolves to null, meaning no device.
            val normalized = selection.deviceId.trim().ifBlank { null }
            MessageSharedSelectionResolution(
                effectiveDeviceId = normalized,
                writeBackSelection = null,
                writeBackSource = null,
            )
        }
        SharedDeviceSelection.All -> {
            // Prefer the last operated device when it is known (or no options are loaded yet),
            // otherwise fall back to the first available option.
            val preferredDeviceId = lastOperateDeviceId
                ?.trim()
                ?.takeIf { candidate ->
                    candidate.isNotBlank() &&
                        (deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == candidate })
                }
                ?: deviceOptions.firstOrNull()?.deviceId
            if (preferredDeviceId.isNullOrBlank()) {
                MessageSharedSelectionResolution(
                    effectiveDeviceId = null,
                    writeBackSelection = null,
                    writeBackSource = null,
                )
            } else {
                MessageSharedSelectionResolution(
                    effectiveDeviceId = preferredDeviceId,
                    writeBackSelection = SharedDeviceSelection.Device(preferredDeviceId),
                    writeBackSource = SharedSelectionSource.MessageAutoResolve,
                )
            }
        }
    }
