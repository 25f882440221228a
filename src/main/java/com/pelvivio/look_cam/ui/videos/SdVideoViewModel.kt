/*
 * Drives a screen that lists the videos stored on the selected device's SD card. It resolves which
 * device to show, checks that the device can be reached, loads the list page by page, and lets the
 * user select, delete, play or queue downloads. reloadSd is the central pipeline: it loads device
 * options, picks a device, validates access, fetches the password and fetches page 1, while
 * loadMore appends later pages using the cached password. reloadToken and validationToken are
 * bumped by each new load or selection reset, so coroutines that have been superseded drop their
 * results. Download tasks from the download center are kept per remote path, and
 * decorateVideoItems folds them into each item's status.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import com.pelvivio.look_cam.repository.devfile.DeviceFileRepository
import com.pelvivio.look_cam.repository.devfile.normalizeTfVideoTimeMillis
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.device.DeviceStatus
import com.pelvivio.look_cam.repository.device.DeviceStatusSnapshot
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadSourceType
import com.pelvivio.look_cam.ui.download.DownloadSummaryUi
import com.pelvivio.look_cam.ui.download.DownloadTaskStatus
import com.pelvivio.look_cam.ui.download.DownloadTaskUi
import com.pelvivio.look_cam.ui.download.SdDownloadRequest
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName
import com.pelvivio.look_cam.R
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.UUID
import kotlin.coroutines.cancellation.CancellationException

/**
 * Turns a shared device selection into the device this screen should show. A concrete Device
 * selection is trimmed and used as it is, with a blank id becoming null, and it is never written
 * back. All is narrowed to one device, and that choice is returned as a write-back so the shared
 * selection becomes concrete.
 */
fun resolveSdVideoSharedSelection(
    selection: SharedDeviceSelection,
    deviceOptions: List<SdVideoDeviceOption>,
    lastOperateDeviceId: String?
): SdVideoSharedSelectionResolution {
    return when (selection) {
        is SharedDeviceSelection.Device -> {
            val deviceId = selection.deviceId.trim().ifBlank { null }
            SdVideoSharedSelectionResolution(effectiveDeviceId = deviceId)
        }
        SharedDeviceSelection.All -> {
            // The last operated device wins when it is still among the options (or no options are known yet).
            val preferredId = lastOperateDeviceId?.trim().orEmpty()
            // Example: a last device "A" with options [B, C] is rejected and B is chosen instead;
            // with no options known yet, "A" is accepted.
            val preferredAllowed = preferredId.isNotBlank() && (deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == preferredId })
            val deviceId = preferredId.takeIf { preferredAllowed }
                ?: deviceOptions.firstOrNull()?.deviceId
            // With no usable saved device and no options, the resolution is empty: there is no
            // device and nothing to write back.
            if (deviceId.isNullOrBlank()) {
                SdVideoSharedSelectionResolution()
            } else {
                SdVideoSharedSelectionResolution(
                    effectiveDeviceId = deviceId,
                    writeBackSelection = SharedDeviceSelection.Device(deviceId),
                    writeBackSource = SharedSelectionSource.VideosAutoResolve
                )
            }
        }
    }
}

/**
 * Holds the state of the SD video screen. The optional collaborators may be null. Without
 * downloadCenterRepository, no task map is observed and download actions show a failure toast.
 * Without sdRefreshInvalidationStore, onStart has no dirty mark to sync and deletes mark nothing.
 * nowProvider is the clock handed to AutoRefreshGate.
 */
class SdVideoViewModel(
    private val repository: DeviceFileRepository,
    internal val deviceRepository: DeviceRepository,
    private val mediaRepository: MediaRepository? = null,
    private val operatePrefs: MediaOperatePrefs,
    private val downloadCenterRepository: DownloadCenterRepository? = null,
    private val sdRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = System::currentTimeMillis,
) : BaseViewModel<SdVideoUiState>(SdVideoUiState()) {

    /**
     * Password cached for cachedDeviceId only. Every reader compares the device ids first, so a
     * password is never reused for another device. It is updated after a successful list load, a
     * delete, or a download password lookup.
     */
    private var cachedDeviceId: String? = null
    private var cachedPassword: String? = null
    /**
     * Page number last reported by the device. A value of 0 means no page has been recorded since
     * the last reload, which loadMore treats as page 1 already being on screen.
     */
    private var currentPage = 0
    /**
     * Total file count reported by the device (allCount). It drives canLoadMore and is decremented
     * locally after deletes.
     */
    private var totalCount = 0

    /**
     * Only one full reload runs at a time, because reloadSd cancels this job before launching the
     * next one.
     */
    private var reloadJob: Job? = null
    // Bumped to discard results of list loads / validations that were superseded.
    private var reloadToken = 0L
    /**
     * Always bumped together with reloadToken. reloadSd rechecks both tokens after the validation
     * and password steps, but only reloadToken at the later steps.
     */
    private var validationToken = 0L
    /**
     * Paths selected in edit mode, kept in insertion order, so a batch delete sends the paths in
     * the order they were picked. reloadSd and the selection-reset paths clear it.
     */
    private val selectedVideoPaths = linkedSetOf<String>()
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    /**
     * 600_000 ms is 10 minutes; this is the staleness window passed to the policy that onStart
     * consults.
     */
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)
    // Device already validated by the caller; the next selection reload may skip access validation.
    private var routeValidatedDeviceIdForNextReload: String? = null
    /**
     * Download tasks for the selected device, keyed by remote file path. The download observer
     * replaces the whole map, and so does each enqueue; decorateVideoItems and the active-task
     * helpers read it.
     */
    internal var sdDownloadTasksByRemotePath: Map<String, DownloadTaskUi> = emptyMap()
    private var selectedObservedStatusJob: Job? = null

    /**
     * The observers are started before the first load. The initial load uses the Initial reason,
     * which checks status with checkDeviceStatus rather than forcing a fresh status.
     */
    init {
        observeGlobalDownloadState()
        observeSelectedObservedStatus()
        reloadSd(showLoading = true, isRefresh = false, reason = PageRefreshReason.Initial)
    }

    /**
     * Clears only the three progress flags; the list, the error flag and the message are left as
     * they were.
     */
    override fun onUnhandledException(t: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false
            )
        }
    }

    override fun onCleared() {
        selectedObservedStatusJob?.cancel()
        reloadJob?.cancel()
        super.onCleared()
    }

    /**
     * Does nothing without a download center. Each emission rebuilds the map from whichever device
     * is selected at that moment, and a blank selection gives an empty map.
     */
    private fun observeGlobalDownloadState() {
        val repository = downloadCenterRepository ?: return
        viewModelScope.launch {
            repository.uiState.collect {
                val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
                sdDownloadTasksByRemotePath = if (deviceId.isBlank()) emptyMap() else repository.sdTaskMap(deviceId)
                refreshDownloadPresentation()
            }
        }
    }

    /**
     * User retry. It is ignored while a download is active or in edit mode, and it shows the
     * full-screen loader only when no videos are on screen. With no forced device and no refresh
     * flag, this reload uses loadTfVideoList rather than refreshTfVideoList.
     */
    fun reload() {
        val state = uiState.value
        if (state.isDownloading || state.isEditMode) return
        reloadSd(showLoading = state.videos.isEmpty(), isRefresh = false, reason = PageRefreshReason.RetryError)
    }

    /**
     * Resume hook. The dirty mark for the selected device is synced first, so the gate sees
     * invalidations recorded through sdRefreshInvalidationStore, such as the mark set after a
     * delete.
     */
    fun onStart() {
        autoRefreshGate.syncDirty(sdRefreshInvalidationStore?.latestFor(uiState.value.selectedDeviceId))
        val state = uiState.value
        // Until the first load has produced a selection, some options or an error, there is
        // nothing to refresh.
        if (state.selectedDeviceId == null && state.deviceOptions.isEmpty() && !state.isError) return
        // The second argument is true when videos are shown or when the selected device is marked
        // inaccessible. The gate decides from it, from the policy and from the error flag.
        if (!autoRefreshGate.shouldRefresh(autoRefreshPolicy, state.videos.isNotEmpty() || !state.selectedDeviceAccessible, state.isError)) return
        if (state.isDownloading || state.isEditMode) return
        // Resume reloads silently as a refresh. For a blocked device the Resume reason does not
        // allow the automatic recheck. Validation only reuses the locally cached device status.
        reloadSd(showLoading = false, isRefresh = true, reason = PageRefreshReason.Resume)
    }

    /**
     * Left toolbar action. During a download it shows a busy toast; with a device selected it
     * toggles edit mode; otherwise it shows a toast that depends on whether any device is known.
     */
    fun onLeftActionClick() {
        val state = uiState.value
        if (state.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        if (!state.selectedDeviceId.isNullOrBlank()) {
            toggleEditMode()
            return
        }
        emitEvent(
            UiEvent.Toast(
                if (state.deviceOptions.isEmpty()) {
                    UiText.Resource(R.string.global_no_device_go_video_page)
                } else {
                    UiText.Resource(R.string.device_not_found)
                }
            )
        )
    }

    /**
     * With no devices, the hint toast is shown, but the reload still runs so the device list is
     * fetched again.
     */
    fun refresh() {
        val state = uiState.value
        if (state.isDownloading || state.isEditMode) return
        if (state.deviceOptions.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_device_go_video_page)))
        }
        reloadSd(showLoading = false, isRefresh = true, reason = PageRefreshReason.PullToRefresh)
    }

    /**
     * Appends the next page. It is refused while any other load, an error, edit mode or a download
     * is in progress, or when the last page indicated there is nothing more to load.
     */
    fun loadMore() {
        val state = uiState.value
        if (state.isDownloading || state.isEditMode || !state.canLoadMore || state.isLoadingMore || state.isLoading || state.isRefreshing || state.isError) return
        val selectedDeviceId = state.selectedDeviceId?.trim().orEmpty()
        if (selectedDeviceId.isBlank()) return
        launchCatching {
            setState { it.copy(isLoadingMore = true) }
            // The cached password is reused only for the same device; a blank one triggers a fresh
            // device-detail lookup.
            var password = if (cachedDeviceId == selectedDeviceId) cachedPassword else null
            if (password.isNullOrBlank()) {
                when (val detailResult = deviceRepository.loadDeviceDetail(selectedDeviceId)) {
                    is AppResult.Success -> password = detailResult.data.password
                    is AppResult.Error -> {
                        setState { it.copy(isLoadingMore = false) }
                        emitEvent(UiEvent.Toast(detailResult.message))
                        return@launchCatching
                    }
                }
            }
            // Example: currentPage 3 requests page 4. currentPage 0, meaning no page number was
            // recorded, requests page 2 on the assumption that page 1 is already on screen.
            val nextPage = if (currentPage > 0) currentPage + 1 else 2
            when (val result = repository.loadTfVideoList(deviceId = selectedDeviceId, password = password, page = nextPage, count = PAGE_SIZE)) {
                is AppResult.Success -> {
                    val page = result.data
                    when (page.result) {
                        // No card and card error both stop paging but keep the items already
                        // shown.
                        TF_RESULT_NO_CARD -> {
                            setState { it.copy(isLoadingMore = false, canLoadMore = false) }
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_no_card)))
                        }
                        TF_RESULT_CARD_ERROR -> {
                            setState { it.copy(isLoadingMore = false, canLoadMore = false) }
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_card_error)))
                        }
                        TF_RESULT_OK -> {
                            // Each item's path comes from item.patch, and duplicates within the
                            // page are dropped before decoration. These items are decorated
                            // without inline progress, but their status still comes from the task
                            // map and the downloaded-file lookup.
                            val incomingItems = page.items.map { item ->
                                VideoItemUi(
                                    path = item.patch,
                                    name = item.name,
                                    lastModified = normalizeTfVideoTimeMillis(item.timeSeconds),
                                    sizeBytes = item.sizeBytes,
                                    source = VideoSource.Sd
                                )
                            }.let(::deduplicateVideoItemsByPath)
                                .let { items ->
                                    decorateVideoItems(
                                        deviceId = selectedDeviceId,
                                        isDownloading = false,
                                        downloadingPath = null,
                                        items = items
                                    )
                                }
                            // The paging counters and the password cache are updated only after a
                            // successful page.
                            currentPage = page.page; totalCount = page.allCount; cachedDeviceId = selectedDeviceId; cachedPassword = password
                            setState { current ->
                                val mergedItems = mergeUniqueVideoItems(current.videos, incomingItems)
                                // Example: with totalCount 75, 60 merged items after a page of 30
                                // gives true. Reaching 75, or receiving an empty page, gives
                                // false, so paging cannot loop on empty pages.
                                current.copy(videos = mergedItems, isLoadingMore = false, canLoadMore = totalCount > 0 && mergedItems.size < totalCount && incomingItems.isNotEmpty())
                            }
                        }
                        // Here, no files just means the end of the list: paging stops without a
                        // toast.
                        TF_RESULT_NO_FILE -> setState { it.copy(isLoadingMore = false, canLoadMore = false) }
                        else -> {
                            setState { it.copy(isLoadingMore = false) }
                            // Unknown result code. The command-failed text is not one of the ids
                            // that userFacingRefreshError maps, so the toast shows the generic
                            // refresh-failed text.
                            emitEvent(UiEvent.Toast(userFacingRefreshError(UiText.Resource(R.string.live_view_error_command_failed), selectedDeviceId)))
                        }
                    }
                }
                is AppResult.Error -> {
                    setState { it.copy(isLoadingMore = false) }
                    emitEvent(UiEvent.Toast(userFacingRefreshError(result.message, selectedDeviceId)))
                }
            }
        }
    }

    /**
     * Computes the resolution against the current options and the persisted last-operated device.
     * It only computes; applySharedSelection applies it.
     */
    fun resolveSharedSelection(selection: SharedDeviceSelection): SdVideoSharedSelectionResolution =
        resolveSdVideoSharedSelection(
            selection = selection,
            deviceOptions = uiState.value.deviceOptions,
            lastOperateDeviceId = operatePrefs.lastDevFileOperateDeviceId
        )

    /**
     * The status subscription follows the selected device. distinctUntilChanged ignores state
     * updates that keep the same selection, and collectLatest cancels the old device's stream when
     * the selection changes. A blank selection leaves no stream running.
     */
    private fun observeSelectedObservedStatus() {
        selectedObservedStatusJob?.cancel()
        selectedObservedStatusJob = viewModelScope.launch {
            uiState
                .map { it.selectedDeviceId }
                .distinctUntilChanged()
                .collectLatest { selected ->
                    val deviceId = selected?.trim().orEmpty()
                    if (deviceId.isBlank()) return@collectLatest
                    deviceRepository.observeObservedStatus(deviceId).collect { snapshot ->
                        handleObservedStatusUpdate(deviceId, snapshot)
                    }
                }
        }
    }

    /**
     * Snapshots that arrive for a device other than the current selection are ignored, as are null
     * snapshots.
     */
    internal fun handleObservedStatusUpdate(deviceId: String, snapshot: DeviceStatusSnapshot?) {
        val normalizedDeviceId = deviceId.trim()
        if (snapshot == null || normalizedDeviceId.isBlank()) return
        if (uiState.value.selectedDeviceId != normalizedDeviceId) return
        // Online may lift a block, and the blocking statuses replace the list with a blocked
        // message. Connecting is ignored, so a transient state neither blocks nor recovers the
        // page.
        when (snapshot.toAccessValidationStatus()) {
            DeviceStatus.Online -> autoRecoverBlockedSelectionFromObservedOnline(normalizedDeviceId)
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            DeviceStatus.Offline,
            DeviceStatus.PasswordError -> {
                applyObservedBlockedStatus(
                    deviceId = normalizedDeviceId,
                    status = snapshot.toAccessValidationStatus()
                )
            }

            DeviceStatus.Connecting -> Unit
        }
    }

    private fun autoRecoverBlockedSelectionFromObservedOnline(deviceId: String) {
        val state = uiState.value
        // Acts only when the selected device is currently blocked and no load, refresh, download
        // or edit session is running.
        if (state.selectedDeviceId != deviceId || state.selectedDeviceAccessible) return
        if (state.isLoading || state.isRefreshing || state.isDownloading || state.isEditMode) return
        // The observed Online status stands in for access validation, so this reload skips
        // validation. Because it has a forced device, it fetches the list remotely.
        reloadSd(
            showLoading = true,
            isRefresh = false,
            forcedDeviceId = deviceId,
            reason = PageRefreshReason.ExternalInvalidation,
            skipAccessValidation = true
        )
    }

    /**
     * Blocks the page when live status reports a problem for the selected device, but never
     * interrupts a running load, refresh, download or edit session.
     */
    private fun applyObservedBlockedStatus(deviceId: String, status: DeviceStatus) {
        val state = uiState.value
        if (state.selectedDeviceId != deviceId) return
        if (state.isLoading || state.isRefreshing || state.isDownloading || state.isEditMode) return
        val message = validationMessageForStatus(deviceId, status) ?: return
        // If the page is already blocked or in error, with the same message and an empty list,
        // repeating the update would change nothing, so it is skipped.
        if ((!state.selectedDeviceAccessible || state.isError) && state.errorMessage == message && state.videos.isEmpty()) return
        currentPage = 0
        totalCount = 0
        // Bumping the tokens makes any load still in flight drop its result, so it cannot refill
        // the list behind the blocked state.
        invalidatePendingListRequests()
        selectedVideoPaths.clear()
        setState {
            it.copy(
                selectedDeviceAccessible = false,
                isEditMode = false,
                selectedCount = 0,
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                canLoadMore = false,
                isError = true,
                errorMessage = message,
                videos = emptyList()
            )
        }
    }

    /**
     * Direct device pick, ignored for a blank id or in edit mode. The id is persisted as the
     * last-operated device before anything else happens. An inaccessible pick shows its message
     * without loading. An accessible pick reloads with SelectionChanged, which validates status
     * unless the device carries the route-validated mark.
     */
    fun selectDevice(deviceId: String, accessible: Boolean = true, inaccessibleMessage: UiText? = null) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank() || uiState.value.isEditMode) {
            return
        }
        operatePrefs.lastDevFileOperateDeviceId = normalizedDeviceId
        val label = buildSelectedDeviceLabel(normalizedDeviceId, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = normalizedDeviceId,
                selectedDeviceAccessible = accessible,
                selectedDeviceLabel = label
            )
        }
        // Blocked pick: pending loads are invalidated and the list is emptied. The message is
        // placed in errorMessage while isError stays false.
        if (!accessible) {
            invalidatePendingListRequests()
            val finalMessage = inaccessibleMessage ?: UiText.Resource(R.string.global_operation_failed)
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    canLoadMore = false,
                    isError = false,
                    errorMessage = finalMessage,
                    videos = emptyList()
                )
            }
            return
        }
        reloadSd(
            showLoading = true,
            isRefresh = false,
            forcedDeviceId = normalizedDeviceId,
            reason = PageRefreshReason.SelectionChanged
        )
    }

    /**
     * Prepares the page for a device whose access the caller checks. It clears the list and
     * selection, invalidates pending loads and sets the loading or refreshing flag, but it starts
     * no load. The route-validated mark lets the next SelectionChanged reload for this device skip
     * status validation.
     */
    fun beginSelectionValidation(deviceId: String?, reloadAsRefresh: Boolean = false) {
        // A blank or null id clears the selection entirely, unless edit mode is active.
        val normalizedDeviceId = deviceId?.trim()?.takeIf { it.isNotBlank() } ?: run {
            if (uiState.value.isEditMode) return
            invalidatePendingListRequests()
            selectedVideoPaths.clear()
            setState {
                it.copy(
                    selectedDeviceId = null,
                    selectedDeviceAccessible = true,
                    selectedDeviceLabel = UiText.Dynamic(""),
                    isEditMode = false,
                    selectedCount = 0,
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    canLoadMore = false,
                    isError = false,
                    errorMessage = null,
                    videos = emptyList()
                )
            }
            return
        }
        if (uiState.value.isEditMode) return
        invalidatePendingListRequests()
        selectedVideoPaths.clear()
        operatePrefs.lastDevFileOperateDeviceId = normalizedDeviceId
        routeValidatedDeviceIdForNextReload = normalizedDeviceId
        val label = buildSelectedDeviceLabel(normalizedDeviceId, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = normalizedDeviceId,
                selectedDeviceAccessible = true,
                selectedDeviceLabel = label,
                isEditMode = false,
                selectedCount = 0,
                isLoading = !reloadAsRefresh,
                isRefreshing = reloadAsRefresh,
                isLoadingMore = false,
                canLoadMore = false,
                isError = false,
                errorMessage = null,
                videos = emptyList()
            )
        }
    }

    /**
     * Applies a shared selection and returns the resolution, so the caller can write back any
     * device that was resolved automatically. If no device results, the page is cleared. The same
     * device with the same accessibility reloads only when forced. A changed selection is
     * persisted and marked route-validated, then either blocked with a message or reloaded.
     */
    fun applySharedSelection(
        selection: SharedDeviceSelection,
        accessible: Boolean = true,
        inaccessibleMessage: UiText? = null,
        forceReloadWhenUnchanged: Boolean = false,
        reloadAsRefresh: Boolean = false,
    ): SdVideoSharedSelectionResolution {
        val resolution = resolveSharedSelection(selection)
        val normalizedDeviceId = resolution.effectiveDeviceId?.takeIf { it.isNotBlank() }

        if (normalizedDeviceId == null) {
            invalidatePendingListRequests()
            selectedVideoPaths.clear()
            setState {
                it.copy(
                    selectedDeviceId = null,
                    selectedDeviceAccessible = true,
                    selectedDeviceLabel = UiText.Dynamic(""),
                    isEditMode = false,
                    selectedCount = 0,
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    canLoadMore = false,
                    isError = false,
                    errorMessage = null,
                    videos = emptyList()
                )
            }
            return resolution
        }

        val currentState = uiState.value
        // Unchanged selection: nothing is reset, and a call without the force flag does nothing.
        if (
            currentState.selectedDeviceId == normalizedDeviceId &&
            currentState.selectedDeviceAccessible == accessible
        ) {
            if (
                forceReloadWhenUnchanged &&
                accessible &&
                !currentState.isDownloading &&
                !currentState.isEditMode
            ) {
                // With reloadAsRefresh the reason is ExternalInvalidation, which does not consume
                // this mark. The mark then stays set until a later SelectionChanged reload of the
                // same device.
                routeValidatedDeviceIdForNextReload = normalizedDeviceId
                reloadSd(
                    showLoading = !reloadAsRefresh && currentState.videos.isEmpty(),
                    isRefresh = reloadAsRefresh,
                    forcedDeviceId = normalizedDeviceId,
                    reason = if (reloadAsRefresh) {
                        PageRefreshReason.ExternalInvalidation
                    } else {
                        PageRefreshReason.SelectionChanged
                    }
                )
            }
            return resolution
        }

        operatePrefs.lastDevFileOperateDeviceId = normalizedDeviceId
        // Marked route-validated so that a SelectionChanged reload below skips access validation;
        // the refresh variant, using ExternalInvalidation, still validates through
        // refreshDeviceStatus.
        routeValidatedDeviceIdForNextReload = normalizedDeviceId
        val label = buildSelectedDeviceLabel(normalizedDeviceId, uiState.value.deviceOptions)
        setState {
            it.copy(
                selectedDeviceId = normalizedDeviceId,
                selectedDeviceAccessible = accessible,
                selectedDeviceLabel = label,
                isEditMode = false,
                selectedCount = 0
            )
        }

        // Inaccessible: nothing loads, the message is shown with isError false, and the mark set
        // above remains.
        if (!accessible) {
            invalidatePendingListRequests()
            selectedVideoPaths.clear()
            val finalMessage = inaccessibleMessage ?: UiText.Resource(R.string.global_operation_failed)
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    canLoadMore = false,
                    isError = false,
                    errorMessage = finalMessage,
                    videos = emptyList()
                )
            }
            return resolution
        }

        reloadSd(
            showLoading = !reloadAsRefresh,
            isRefresh = reloadAsRefresh,
            forcedDeviceId = normalizedDeviceId,
            reason = if (reloadAsRefresh) {
                PageRefreshReason.ExternalInvalidation
            } else {
                PageRefreshReason.SelectionChanged
            }
        )
        return resolution
    }

    /**
     * Full reload pipeline, one run at a time. It loads device options, chooses the device,
     * decides accessibility, validates status, fetches the password and then fetches page 1. After
     * each suspension it compares the tokens captured at the start. If a newer reload or a
     * selection reset has bumped them, it quits and leaves the state to the newer work.
     */
    private fun reloadSd(
        showLoading: Boolean,
        isRefresh: Boolean = false,
        forcedDeviceId: String? = null,
        reason: PageRefreshReason,
        skipAccessValidation: Boolean = false
    ) {
        reloadJob?.cancel()
        // On an unexpected failure, the progress flags are cleared and any existing message is
        // kept. The page enters the error state only if no videos are shown.
        reloadJob = launchCatching(onError = {
            setState { state ->
                state.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isLoadingMore = false,
                    isError = state.isError || state.videos.isEmpty(),
                    errorMessage = state.errorMessage ?: if (state.videos.isEmpty()) UiText.Resource(R.string.global_refresh_failed) else null
                )
            }
        }) {
            // Captures this run's tokens. Any later reloadSd or invalidatePendingListRequests call
            // bumps them, which makes this run stop at its next check.
            reloadToken += 1L
            val token = reloadToken
            validationToken += 1L
            val currentValidationToken = validationToken
            // Recorded as an attempt for the auto-refresh gate even if the run later fails; only
            // some outcomes below call markSuccess.
            autoRefreshGate.markAttempt()
            // Paging, totals and selection restart from scratch on every reload.
            currentPage = 0
            totalCount = 0
            selectedVideoPaths.clear()
            // A failed device load also returns an empty list, so in that case the saved last
            // device id is cleared below as well.
            val devices = loadDeviceOptions()
            if (token != reloadToken) return@launchCatching
            val requestedDeviceId = forcedDeviceId?.trim()?.takeIf { it.isNotBlank() }
                ?: uiState.value.selectedDeviceId
            val lastDeviceId = operatePrefs.lastDevFileOperateDeviceId
            // Precedence: the requested device, then the persisted last device, then the first
            // option. Example: a requested "B" that is absent from [A, C], with last device "C",
            // selects C. With no usable last id it selects A, and with no options the result is
            // null.
            val selectedDeviceId = when {
                requestedDeviceId != null && devices.any { it.deviceId == requestedDeviceId } -> requestedDeviceId
                !lastDeviceId.isNullOrBlank() && devices.any { it.deviceId == lastDeviceId } -> lastDeviceId
                devices.isNotEmpty() -> devices.first().deviceId
                else -> null
            }
            if (devices.isEmpty()) {
                operatePrefs.lastDevFileOperateDeviceId = null
            }
            // Accessibility carries over only when the selection did not change; a newly chosen
            // device starts out accessible and is checked below.
            val selectedDeviceAccessible = when {
                selectedDeviceId == uiState.value.selectedDeviceId -> uiState.value.selectedDeviceAccessible
                else -> true
            }
            // A blocked device keeps its previous message, or gets a generic failure text if it
            // had none.
            val previousSelectionMessage = if (selectedDeviceAccessible) null else {
                uiState.value.errorMessage ?: UiText.Resource(R.string.global_operation_failed)
            }
            // A blocked device is rechecked only for user or external triggers. Initial and Resume
            // leave it blocked without any status call.
            val allowAutomaticStatusRecheck = selectedDeviceId != null &&
                !selectedDeviceAccessible &&
                isExplicitStatusRecheckReason(reason)
            // True only for a SelectionChanged reload of the device marked by
            // beginSelectionValidation or applySharedSelection; such a run skips status
            // validation.
            val preserveExistingValidation = selectedDeviceId != null &&
                reason == PageRefreshReason.SelectionChanged &&
                routeValidatedDeviceIdForNextReload == selectedDeviceId
            // Non-null only for Initial or Resume, and only when the cached device list already
            // shows Offline or PasswordError for this device.
            val initialBlockedMessage = selectedDeviceId?.let {
                initialBlockedMessageForLocalStatus(it, devices, reason)
            }
            setState {
                it.copy(
                    deviceOptions = devices,
                    selectedDeviceId = selectedDeviceId,
                    selectedDeviceAccessible = selectedDeviceAccessible,
                    selectedDeviceLabel = buildSelectedDeviceLabel(selectedDeviceId, devices),
                    isEditMode = false,
                    selectedCount = 0
                )
            }
            // Chooses the spinner: an explicit refresh shows the refresh indicator; otherwise
            // showLoading picks either the full loader or none. Each branch clears the previous
            // error.
            if (isRefresh) {
                setState { it.copy(isRefreshing = true, isError = false, errorMessage = null) }
            } else if (showLoading) {
                setState { it.copy(isLoading = true, isRefreshing = false, isError = false, errorMessage = null) }
            } else {
                setState { it.copy(isRefreshing = false, isError = false, errorMessage = null) }
            }
            // With no device, or with a blocked device that may not be rechecked, the run finishes
            // with an empty list. When blocked, it keeps the block message.
            if (selectedDeviceId.isNullOrBlank() || (!selectedDeviceAccessible && !allowAutomaticStatusRecheck)) {
                if (token != reloadToken) return@launchCatching
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        canLoadMore = false,
                        isError = false,
                        errorMessage = if (selectedDeviceAccessible) null else previousSelectionMessage,
                        videos = emptyList()
                    )
                }
                return@launchCatching
            }
            // Validation is skipped when the caller asked for it or when the route mark applies.
            val effectiveSkipAccessValidation = skipAccessValidation || preserveExistingValidation
            val freshlyValidatedMessage = if (effectiveSkipAccessValidation) null else {
                validateSelectedDeviceAccess(selectedDeviceId, reason, initialBlockedMessage)
            }
            // The route mark is consumed only by the run that used it; a mark for another device,
            // or one left by a reload with another reason, survives.
            routeValidatedDeviceIdForNextReload =
                routeValidatedDeviceIdForNextReload?.takeUnless {
                    preserveExistingValidation && it == selectedDeviceId
                }
            if (token != reloadToken || currentValidationToken != validationToken) return@launchCatching
            // Resume always uses the local blocked message, even when validation was skipped. A
            // preserved validation never blocks.
            val validationMessage = when {
                preserveExistingValidation -> null
                reason == PageRefreshReason.Resume -> initialBlockedMessage
                else -> freshlyValidatedMessage
            }
            // Blocked after validation: the list is emptied and the message shown, with isError
            // false as in the other block states.
            if (validationMessage != null) {
                setState {
                    it.copy(
                        selectedDeviceAccessible = false,
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        canLoadMore = false,
                        isError = false,
                        errorMessage = validationMessage,
                        videos = emptyList()
                    )
                }
                return@launchCatching
            }
            // Accessibility is set before the password lookup, so a later password failure shows
            // as an error rather than as a block.
            setState {
                it.copy(selectedDeviceAccessible = true)
            }
            val password = when (val detailResult = deviceRepository.loadDeviceDetail(selectedDeviceId)) {
                is AppResult.Success -> detailResult.data.password
                is AppResult.Error -> {
                    // Password failures set the error state and toast the repository message
                    // unchanged, without the status mapping used for list errors.
                    if (token != reloadToken || currentValidationToken != validationToken) return@launchCatching
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isError = true,
                            errorMessage = detailResult.message
                        )
                    }
                    emitEvent(UiEvent.Toast(detailResult.message))
                    return@launchCatching
                }
            }
            if (token != reloadToken) return@launchCatching

            // A forced device covers selection changes, external invalidations and auto-recovery.
            // Together with explicit refreshes such as pull and resume, these fetch the list
            // remotely, while Initial and retry use loadTfVideoList.
            val shouldRefreshRemote = isRefresh || forcedDeviceId != null
            val result = if (shouldRefreshRemote) {
                repository.refreshTfVideoList(deviceId = selectedDeviceId, password = password, page = 1, count = PAGE_SIZE)
            } else {
                repository.loadTfVideoList(deviceId = selectedDeviceId, password = password, page = 1, count = PAGE_SIZE)
            }

            when (result) {
                is AppResult.Success -> {
                    if (token != reloadToken) return@launchCatching
                    val page = result.data
                    when (page.result) {
                        // No card counts as a successful load: the list is emptied and the user is
                        // told why, without entering the error state.
                        TF_RESULT_NO_CARD -> {
                            autoRefreshGate.markSuccess()
                            setState {
                                it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false, canLoadMore = false, isError = false, errorMessage = null, videos = emptyList())
                            }
                            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_sd_no_card)))
                        }
                        // Card error keeps the current list and enters the error state, and it is
                        // not marked as a success for the gate.
                        TF_RESULT_CARD_ERROR -> {
                            val message = UiText.Resource(R.string.cloudsd_sd_card_error)
                            setState {
                                it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false, canLoadMore = false, isError = true, errorMessage = message)
                            }
                            emitEvent(UiEvent.Toast(message))
                        }
                        TF_RESULT_NO_FILE -> {
                            autoRefreshGate.markSuccess()
                            setState {
                                it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false, canLoadMore = false, isError = false, errorMessage = null, videos = emptyList())
                            }
                        }
                        // Page items are decorated with the download state current at this moment,
                        // so an active download keeps its inline progress after the list reloads.
                        TF_RESULT_OK -> {
                            val items = page.items.map { item ->
                                VideoItemUi(
                                    path = item.patch,
                                    name = item.name,
                                    lastModified = normalizeTfVideoTimeMillis(item.timeSeconds),
                                    sizeBytes = item.sizeBytes,
                                    source = VideoSource.Sd
                                )
                            }.let(::deduplicateVideoItemsByPath)
                                .let { items ->
                                    decorateVideoItems(
                                        deviceId = selectedDeviceId,
                                        isDownloading = uiState.value.isDownloading,
                                        downloadingPath = uiState.value.downloadingPath,
                                        items = items
                                    )
                                }
                            currentPage = page.page
                            totalCount = page.allCount
                            cachedDeviceId = selectedDeviceId
                            cachedPassword = password
                            autoRefreshGate.markSuccess()
                            // Example for canLoadMore: totalCount 45 with 30 items allows loading
                            // more, while totalCount 30 with 30 items, or an empty page, does not.
                            setState {
                                it.copy(
                                    isLoading = false,
                                    isRefreshing = false,
                                    isLoadingMore = false,
                                    canLoadMore = totalCount > 0 && items.size < totalCount && items.isNotEmpty(),
                                    isError = false,
                                    errorMessage = null,
                                    videos = items
                                )
                            }
                        }
                        else -> {
                            val message = userFacingRefreshError(
                                UiText.Resource(R.string.live_view_error_command_failed),
                                selectedDeviceId
                            )
                            setState {
                                it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false, isError = true, errorMessage = message)
                            }
                            emitEvent(UiEvent.Toast(message))
                        }
                    }
                }
                is AppResult.Error -> {
                    if (token != reloadToken) return@launchCatching
                    // A failed list load replaces the screen with an error only when nothing is
                    // shown or the full loader was requested. Otherwise the list stays and only a
                    // toast appears.
                    val shouldShowFullError = uiState.value.videos.isEmpty() || showLoading
                    val message = userFacingRefreshError(result.message, selectedDeviceId)
                    if (shouldShowFullError) {
                        setState {
                            it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false, isError = true, errorMessage = message)
                        }
                        emitEvent(UiEvent.Toast(message))
                    } else {
                        setState {
                            it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false)
                        }
                        emitEvent(UiEvent.Toast(message))
                    }
                }
            }
        }
    }

    /**
     * Returns null when the device may be used, otherwise a message explaining why not. Resume
     * never calls the device and returns the locally derived message instead. Explicit recheck
     * reasons force a fresh status through refreshDeviceStatus, while Initial uses
     * checkDeviceStatus.
     */
    private suspend fun validateSelectedDeviceAccess(
        deviceId: String,
        reason: PageRefreshReason,
        localBlockedMessage: UiText? = null,
    ): UiText? {
        return try {
            if (reason == PageRefreshReason.Resume) return localBlockedMessage
            val explicitStatusRecheck = isExplicitStatusRecheckReason(reason)
            val result = if (explicitStatusRecheck) {
                deviceRepository.refreshDeviceStatus(deviceId)
            } else {
                deviceRepository.checkDeviceStatus(deviceId)
            }
            when (result) {
                is AppResult.Success -> validationMessageForStatus(deviceId, result.data.toAccessValidationStatus())
                is AppResult.Error -> userFacingRefreshError(result.message, deviceId)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown, so a superseded reload stops instead of being reported as
            // a failed check. Any other throwable becomes the generic refresh-failed message.
            throw e
        } catch (e: Throwable) {
            UiText.Resource(R.string.global_refresh_failed)
        }
    }

    /**
     * Only Online yields null. Connecting produces a message here even though live status updates
     * ignore it, so a Connecting result during validation blocks the page.
     */
    private fun validationMessageForStatus(deviceId: String, status: DeviceStatus): UiText? {
        return when (status) {
            DeviceStatus.Online -> null
            DeviceStatus.ConnectOver -> UiText.Resource(R.string.device_connect_tip)
            DeviceStatus.Connecting -> UiText.Resource(R.string.device_status_connecting)
            DeviceStatus.PasswordError -> UiText.Resource(R.string.live_view_error_password)
            DeviceStatus.InvalidId -> UiText.Resource(R.string.device_status_invalid_id)
            DeviceStatus.Denied -> UiText.Resource(R.string.device_status_denied)
            DeviceStatus.Offline -> UiText.Resource(R.string.device_offline_tip_named, listOf(resolveDeviceDisplayName(deviceId)))
        }
    }

    /**
     * Uses the alias from the cached options when present, formatted together with the id.
     */
    private fun resolveDeviceDisplayName(deviceId: String): String {
        val option = uiState.value.deviceOptions.firstOrNull { it.deviceId == deviceId }
        return formatDeviceDisplayName(option?.alias.orEmpty(), deviceId)
    }

    /**
     * Maps a raw failure to user-facing text. Only the offline, password and invalid-device
     * resource ids become status messages. Everything else, including any dynamic text, becomes
     * the generic refresh-failed text. Example: live_view_error_offline becomes the named offline
     * tip for this device.
     */
    private fun userFacingRefreshError(rawMessage: UiText, deviceId: String): UiText {
        val status = when (rawMessage) {
            is UiText.Resource -> when (rawMessage.resId) {
                R.string.live_view_error_offline -> DeviceStatus.Offline
                R.string.live_view_error_password -> DeviceStatus.PasswordError
                R.string.live_view_error_invalid_device -> DeviceStatus.InvalidId
                else -> null
            }
            is UiText.Dynamic -> null
        }
        if (status != null) {
            return validationMessageForStatus(deviceId, status) ?: rawMessage
        }
        return UiText.Resource(R.string.global_refresh_failed)
    }

    /**
     * Initial and Resume rely on cached or locally known status. Every other reason is a
     * deliberate trigger that forces a fresh status query and may recheck a blocked device.
     */
    private fun isExplicitStatusRecheckReason(reason: PageRefreshReason): Boolean = when (reason) {
        PageRefreshReason.Initial,
        PageRefreshReason.Resume,
            -> false
        PageRefreshReason.PullToRefresh,
        PageRefreshReason.RetryError,
        PageRefreshReason.SelectionChanged,
        PageRefreshReason.ExternalInvalidation,
        PageRefreshReason.NetworkRestored,
        PageRefreshReason.MutationSucceeded,
            -> true
    }

    /**
     * Makes in-flight reloads discard their results at their next token check; the running job
     * itself is not cancelled.
     */
    private fun invalidatePendingListRequests() {
        reloadToken += 1L
        validationToken += 1L
    }

    /**
     * Keeps the first item for each path, in the original order. Example: [a, b, a] becomes [a,
     * b].
     */
    private fun deduplicateVideoItemsByPath(items: List<VideoItemUi>): List<VideoItemUi> {
        if (items.size <= 1) return items
        val seen = linkedSetOf<String>()
        return items.filter { item -> seen.add(item.path) }
    }

    /**
     * Existing items keep their order and win over incoming items that have the same path.
     */
    private fun mergeUniqueVideoItems(
        existing: List<VideoItemUi>,
        incoming: List<VideoItemUi>,
    ): List<VideoItemUi> {
        if (existing.isEmpty()) return deduplicateVideoItemsByPath(incoming)
        if (incoming.isEmpty()) return existing
        return deduplicateVideoItemsByPath(existing + incoming)
    }

    /**
     * Sets each item's file status, its selection flags and the inline progress. A matching
     * downloaded file, found by device, name and size, takes precedence over a queued or running
     * task, which takes precedence over ReadyToDownload. Example: a Running task for a file
     * already found on disk shows Downloaded. A blank device id returns the items untouched.
     */
    private fun decorateVideoItems(
        deviceId: String,
        isDownloading: Boolean,
        downloadingPath: String?,
        items: List<VideoItemUi>,
    ): List<VideoItemUi> {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return items
        val decorated = items.map { item ->
            val task = sdDownloadTasksByRemotePath[item.path]
            val status = when {
                repository.getDownloadedTfVideoPath(normalizedDeviceId, item.name, item.sizeBytes) != null -> VideoFileStatus.Downloaded
                task?.status == DownloadTaskStatus.Queued -> VideoFileStatus.Queued
                task?.status == DownloadTaskStatus.Running -> VideoFileStatus.Downloading
                else -> VideoFileStatus.ReadyToDownload
            }
            // Edit mode is read from the current state value rather than passed in as a parameter.
            val editMode = uiState.value.isEditMode
            item.copy(
                status = status,
                showSelection = editMode,
                selected = editMode && item.path in selectedVideoPaths
            )
        }
        // The inline progress figures come from the first active task in the map, or are 0 when no
        // task is active.
        return applyInlineDownloadState(
            decorated,
            VideoInlineDownloadState(
                isDownloading,
                downloadingPath,
                activeSdDownloadTask()?.downloadedBytes ?: 0L,
                activeSdDownloadTask()?.totalBytes ?: 0L
            )
        )
    }

    /**
     * Returns the password for a download, preferring the cache for the same device. If the lookup
     * fails, it shows a toast and returns null, and callers then abort without further messages. A
     * successful lookup is cached even when the password is blank.
     */
    private suspend fun resolveDownloadPassword(deviceId: String): String? {
        val cached = if (cachedDeviceId == deviceId) cachedPassword else null
        if (!cached.isNullOrBlank()) {
            cachedDeviceId = deviceId
            cachedPassword = cached
            return cached
        }
        return when (val detailResult = deviceRepository.loadDeviceDetail(deviceId)) {
            is AppResult.Success -> {
                val password = detailResult.data.password
                cachedDeviceId = deviceId
                cachedPassword = password
                password
            }
            is AppResult.Error -> {
                emitEvent(UiEvent.Toast(detailResult.message))
                null
            }
        }
    }

    /**
     * Returns the first queued or running task in the map's iteration order; isDownloading and the
     * busy checks depend on it.
     */
    private fun activeSdDownloadTask(): DownloadTaskUi? =
        sdDownloadTasksByRemotePath.values.firstOrNull {
            it.status == DownloadTaskStatus.Queued || it.status == DownloadTaskStatus.Running
        }

    private fun activeSdDownloadTaskId(): String? = activeSdDownloadTask()?.taskId

    /**
     * Recomputes all download-related state from the task map. It launches a coroutine because the
     * summary needs a suspend call. The active path is found by matching the active task id back
     * to its map key. Any queued or running task sets isDownloading, which blocks reloads, paging,
     * edit mode and further single downloads.
     */
    internal fun refreshDownloadPresentation() {
        viewModelScope.launch {
            val summary = currentSdDownloadSummary()
            setState { state ->
                val activeTask = activeSdDownloadTask()
                val activePath = activeTask?.let { task ->
                    sdDownloadTasksByRemotePath.entries.firstOrNull { entry -> entry.value.taskId == task.taskId }?.key
                }
                val videos = decorateVideoItems(
                    deviceId = state.selectedDeviceId ?: "",
                    isDownloading = activeTask != null,
                    downloadingPath = activePath,
                    items = state.videos
                )
                state.copy(
                    isDownloading = activeTask != null,
                    downloadingPath = activePath,
                    downloadingName = activeTask?.displayName,
                    downloadDownloadedBytes = activeTask?.downloadedBytes ?: 0L,
                    downloadTotalBytes = activeTask?.totalBytes ?: 0L,
                    downloadSummary = summary,
                    videos = videos
                )
            }
        }
    }

    /**
     * Returns null without a download center or without a selected device.
     */
    private suspend fun currentSdDownloadSummary(): DownloadSummaryUi? {
        val repository = downloadCenterRepository ?: return null
        val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return null
        return repository.buildActiveSummary(DownloadSourceType.Sd, deviceId)
    }

    /**
     * Labels from buildSelectedDeviceLabel are dynamic text; a blank label falls back to the raw
     * id.
     */
    private fun resolveSelectedDeviceDisplayName(deviceId: String): String =
        when (val label = buildSelectedDeviceLabel(deviceId, uiState.value.deviceOptions)) {
            is UiText.Dynamic -> label.value.ifBlank { deviceId }
            is UiText.Resource -> deviceId
        }

    /**
     * Entering edit mode starts with nothing selected; leaving it is delegated to exitEditMode.
     */
    fun toggleEditMode() {
        if (uiState.value.isEditMode) {
            exitEditMode()
            return
        }
        selectedVideoPaths.clear()
        setState {
            it.copy(
                isEditMode = true,
                selectedCount = 0,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
    }

    /**
     * Returns whether the tap was handled. Outside edit mode it enters edit mode with only this
     * item selected; in edit mode it toggles the item. It is refused during a download or when no
     * device is selected.
     */
    fun startSelection(item: VideoItemUi): Boolean {
        val state = uiState.value
        if (state.isDownloading) return false
        if (state.isEditMode) {
            toggleVideoSelection(item)
            return true
        }
        if (state.selectedDeviceId.isNullOrBlank()) return false
        selectedVideoPaths.clear()
        selectedVideoPaths += item.path
        setState {
            it.copy(
                isEditMode = true,
                selectedCount = selectedVideoPaths.size,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
        return true
    }

    fun exitEditMode() {
        if (!uiState.value.isEditMode) return
        selectedVideoPaths.clear()
        setState {
            it.copy(
                isEditMode = false,
                selectedCount = 0,
                videos = applySelectionState(it.videos, isEditMode = false)
            )
        }
    }

    /**
     * Set.add returns false for a path that is already present, which then removes it, so one call
     * flips the item's selection.
     */
    fun toggleVideoSelection(item: VideoItemUi) {
        if (!uiState.value.isEditMode) return
        if (!selectedVideoPaths.add(item.path)) {
            selectedVideoPaths.remove(item.path)
        }
        setState {
            it.copy(
                selectedCount = selectedVideoPaths.size,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
    }

    /**
     * Acts as a toggle. When the selection count equals the number of videos, for example 30 of
     * 30, everything is cleared; otherwise, say with 12 of 30, all 30 are selected.
     */
    fun selectAllVideos() {
        val state = uiState.value
        if (!state.isEditMode) return
        if (selectedVideoPaths.size == state.videos.size) {
            selectedVideoPaths.clear()
        } else {
            state.videos.forEach { selectedVideoPaths += it.path }
        }
        setState {
            it.copy(
                selectedCount = selectedVideoPaths.size,
                videos = applySelectionState(it.videos, isEditMode = true)
            )
        }
    }

    /**
     * Deletes the selected files from the device. The guards, in order, are: edit mode, no active
     * download, a non-empty selection, and a selected device.
     */
    fun deleteSelectedVideos() {
        val state = uiState.value
        if (!state.isEditMode) return
        if (state.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        if (selectedVideoPaths.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        val selectedDeviceId = state.selectedDeviceId?.trim().orEmpty()
        if (selectedDeviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        // The selection is snapshotted before launching, so changes made while the request runs do
        // not alter what is deleted or what is removed from the list.
        val targetPaths = selectedVideoPaths.toList()
        launchCatching {
            setState { it.copy(isRefreshing = true) }
            var password = if (cachedDeviceId == selectedDeviceId) cachedPassword else null
            if (password.isNullOrBlank()) {
                when (val detailResult = deviceRepository.loadDeviceDetail(selectedDeviceId)) {
                    is AppResult.Success -> password = detailResult.data.password
                    is AppResult.Error -> {
                        setState { it.copy(isRefreshing = false) }
                        emitEvent(UiEvent.Toast(detailResult.message))
                        return@launchCatching
                    }
                }
            }
            cachedDeviceId = selectedDeviceId
            cachedPassword = password
            when (val result = repository.deleteTfFiles(selectedDeviceId, password, targetPaths)) {
                is AppResult.Success -> {
                    // Invalidates the repository's list for this device and records a dirty mark
                    // that onStart later syncs into the auto-refresh gate.
                    repository.invalidateTfVideoList(deviceId = selectedDeviceId)
                    sdRefreshInvalidationStore?.markDirty(selectedDeviceId, PageRefreshReason.MutationSucceeded)
                    val removedCount = targetPaths.size
                    // Example: totalCount 45 minus 3 deleted gives 42; the floor at 0 keeps the
                    // total from going negative.
                    totalCount = (totalCount - removedCount).coerceAtLeast(0)
                    selectedVideoPaths.clear()
                    // There is no incoming page here, so only the remaining count is compared with
                    // the total to decide canLoadMore.
                    setState { current ->
                        val remainingVideos = current.videos.filterNot { it.path in targetPaths }
                        current.copy(
                            isRefreshing = false,
                            isEditMode = false,
                            selectedCount = 0,
                            canLoadMore = totalCount > 0 && remainingVideos.size < totalCount,
                            videos = applySelectionState(remainingVideos, isEditMode = false)
                        )
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_delete_selected_success)))
                }
                is AppResult.Error -> {
                    setState { it.copy(isRefreshing = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Queues one file. The checks, in order, are: a download center is present, the item's status
     * allows a download, no download is active, and a device is selected.
     */
    fun downloadVideo(item: VideoItemUi) {
        val repository = downloadCenterRepository
        if (repository == null) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        val state = uiState.value
        if (!canRequestVideoDownload(item.status)) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_already_downloaded)))
            return
        }
        if (state.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        val selectedDeviceId = state.selectedDeviceId?.trim().orEmpty()
        if (selectedDeviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        launchCatching {
            // A null password means the lookup failed and a toast has already been shown.
            val password = resolveDownloadPassword(selectedDeviceId) ?: return@launchCatching
            repository.enqueueSdDownload(
                SdDownloadRequest(
                    taskId = UUID.randomUUID().toString(),
                    deviceId = selectedDeviceId,
                    deviceDisplayName = resolveSelectedDeviceDisplayName(selectedDeviceId),
                    password = password,
                    remotePath = item.path,
                    fileName = item.name,
                    totalBytes = item.sizeBytes,
                    lastModifiedMs = item.lastModified
                )
            )
            // The map is re-read right after enqueueing, so the item shows as queued without
            // waiting for the observer's next emission.
            sdDownloadTasksByRemotePath = repository.sdTaskMap(selectedDeviceId)
            refreshDownloadPresentation()
        }
    }

    /**
     * Queues every selected, listed and downloadable file in one call. Unlike downloadVideo, an
     * active download does not block it, and edit mode stays on afterwards.
     */
    fun enqueueSelectedVideosForDownload() {
        val repository = downloadCenterRepository
        if (repository == null) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_operation_failed)))
            return
        }
        val state = uiState.value
        if (!state.isEditMode) return
        if (selectedVideoPaths.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        val selectedDeviceId = state.selectedDeviceId?.trim().orEmpty()
        if (selectedDeviceId.isBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.device_not_found)))
            return
        }
        // Only selected paths that are still present in the list are queued.
        val selectedItems = state.videos.filter { it.path in selectedVideoPaths }
        if (selectedItems.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        val downloadableItems = selectedItems.filter { canRequestVideoDownload(it.status) }
        if (downloadableItems.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_already_downloaded)))
            return
        }
        launchCatching {
            val password = resolveDownloadPassword(selectedDeviceId) ?: return@launchCatching
            repository.enqueueSdDownloads(
                requests = downloadableItems.map { item ->
                    SdDownloadRequest(
                        taskId = UUID.randomUUID().toString(),
                        deviceId = selectedDeviceId,
                        deviceDisplayName = resolveSelectedDeviceDisplayName(selectedDeviceId),
                        password = password,
                        remotePath = item.path,
                        fileName = item.name,
                        totalBytes = item.sizeBytes,
                        lastModifiedMs = item.lastModified
                    )
                }
            )
            sdDownloadTasksByRemotePath = repository.sdTaskMap(selectedDeviceId)
            refreshDownloadPresentation()
        }
    }

    /**
     * Cancels the first queued or running task of the selected device, if there is one.
     */
    fun cancelDownload() {
        activeSdDownloadTaskId()?.let { taskId ->
            downloadCenterRepository?.cancelTask(taskId)
        }
    }

    /**
     * Cancels the task for this item's remote path, if the map holds one.
     */
    fun cancelDownload(item: VideoItemUi) {
        sdDownloadTasksByRemotePath[item.path]?.taskId?.let { taskId ->
            downloadCenterRepository?.cancelTask(taskId)
        }
    }

    /**
     * Cancels every active SD task of the selected device through the download center.
     */
    fun cancelAllSdDownloads() {
        val repository = downloadCenterRepository ?: return
        val deviceId = uiState.value.selectedDeviceId?.trim()?.takeIf { it.isNotBlank() } ?: return
        repository.cancelActiveTasks(sourceType = DownloadSourceType.Sd, deviceId = deviceId)
    }

    /**
     * A downloaded copy is opened locally, with an audio or video MIME type chosen by file
     * extension. Audio that has not been downloaded cannot be played from the device. Video is
     * handed to device file playback using its remote path.
     */
    fun playVideo(item: VideoItemUi) {
        val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
        if (deviceId.isBlank()) return
        val downloadedPath = repository.getDownloadedTfVideoPath(deviceId, item.name, item.sizeBytes)
        if (!downloadedPath.isNullOrBlank()) {
            emitEvent(UiEvent.OpenFile(absolutePath = downloadedPath, mimeType = if (isAudioFile(item.name)) "audio/*" else "video/*"))
            return
        }
        if (isAudioFile(item.name)) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_download)))
            return
        }
        emitEvent(UiEvent.OpenDeviceFilePlayback(owner = UiEvent.TopLevelTabOwner.VIDEOS, deviceId = deviceId, remotePath = item.path, fileName = item.name))
    }

    /**
     * Deletes one file outside edit mode; only an active download blocks it. The item is removed
     * locally and totalCount is decremented by one, with the same cache invalidation and dirty
     * mark as the batch delete.
     */
    fun deleteVideo(item: VideoItemUi) {
        val state = uiState.value
        if (state.isDownloading) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_download_busy)))
            return
        }
        val selectedDeviceId = state.selectedDeviceId?.trim().orEmpty()
        if (selectedDeviceId.isBlank()) return
        launchCatching {
            setState { it.copy(isRefreshing = true) }
            var password = if (cachedDeviceId == selectedDeviceId) cachedPassword else null
            if (password.isNullOrBlank()) {
                when (val detailResult = deviceRepository.loadDeviceDetail(selectedDeviceId)) {
                    is AppResult.Success -> password = detailResult.data.password
                    is AppResult.Error -> {
                        setState { it.copy(isRefreshing = false) }
                        emitEvent(UiEvent.Toast(detailResult.message))
                        return@launchCatching
                    }
                }
            }
            cachedDeviceId = selectedDeviceId
            cachedPassword = password
            when (val result = repository.deleteTfFiles(selectedDeviceId, password, listOf(item.path))) {
                is AppResult.Success -> {
                    repository.invalidateTfVideoList(deviceId = selectedDeviceId)
                    sdRefreshInvalidationStore?.markDirty(selectedDeviceId, PageRefreshReason.MutationSucceeded)
                    totalCount = (totalCount - 1).coerceAtLeast(0)
                    setState { current ->
                        val remainingVideos = current.videos.filterNot { it.path == item.path }
                        current.copy(
                            isRefreshing = false,
                            canLoadMore = totalCount > 0 && remainingVideos.size < totalCount,
                            videos = remainingVideos
                        )
                    }
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.media_delete_success)))
                }
                is AppResult.Error -> {
                    setState { it.copy(isRefreshing = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Mirrors selectedVideoPaths onto the items. Leaving edit mode hides the selection controls
     * and clears every selected flag.
     */
    private fun applySelectionState(items: List<VideoItemUi>, isEditMode: Boolean): List<VideoItemUi> {
        return items.map { item ->
            item.copy(
                showSelection = isEditMode,
                selected = isEditMode && item.path in selectedVideoPaths
            )
        }
    }

    /**
     * Maps devices to options carrying id, alias and cached status. A failure yields an empty
     * list, which looks the same as having no devices.
     */
    private suspend fun loadDeviceOptions(): List<SdVideoDeviceOption> =
        when (val result = deviceRepository.loadDevices()) {
            is AppResult.Success -> result.data.map { device ->
                SdVideoDeviceOption(
                    deviceId = device.deviceId,
                    alias = device.alias,
                    status = device.status
                )
            }

            is AppResult.Error -> emptyList()
        }

    /**
     * Makes the block decision from the cached device list, and is used only for Initial and
     * Resume. Only Offline and PasswordError block here. Other statuses, or a device missing from
     * the options, return null and are left to validation.
     */
    private fun initialBlockedMessageForLocalStatus(
        deviceId: String,
        options: List<SdVideoDeviceOption>,
        reason: PageRefreshReason,
    ): UiText? {
        if (reason != PageRefreshReason.Initial && reason != PageRefreshReason.Resume) return null
        val option = options.firstOrNull { it.deviceId == deviceId } ?: return null
        return when (option.status) {
            DeviceStatus.Offline -> UiText.Resource(
                R.string.device_offline_tip_named,
                listOf(formatDeviceDisplayName(option.alias, option.deviceId))
            )

            DeviceStatus.PasswordError -> UiText.Resource(R.string.live_view_error_password)
            DeviceStatus.ConnectOver,
            DeviceStatus.InvalidId,
            DeviceStatus.Denied,
            DeviceStatus.Online,
            DeviceStatus.Connecting -> null
        }
    }

    /**
     * Always returns dynamic text. It is empty when no device is given; otherwise it is the alias,
     * when the option is known, formatted together with the id.
     */
    private fun buildSelectedDeviceLabel(deviceId: String?, options: List<SdVideoDeviceOption>): UiText {
        val normalizedId = deviceId?.trim().orEmpty()
        if (normalizedId.isBlank()) return UiText.Dynamic("")
        val option = options.firstOrNull { it.deviceId == normalizedId }
        return UiText.Dynamic(formatDeviceDisplayName(option?.alias.orEmpty(), normalizedId))
    }

    /**
     * Case-insensitive suffix check after trimming. Example: " Clip.MP3 " counts as audio.
     */
    private fun isAudioFile(fileName: String): Boolean {
        val normalized = fileName.trim().lowercase(Locale.ROOT)
        return normalized.endsWith(".wav") || normalized.endsWith(".mp3")
    }

    /**
     * Supplies the collaborators to each new view model; unlike the constructor, it requires a
     * non-null MediaRepository.
     */
    class Factory(
        private val repository: DeviceFileRepository,
        private val deviceRepository: DeviceRepository,
        private val mediaRepository: MediaRepository,
        private val operatePrefs: MediaOperatePrefs,
        private val downloadCenterRepository: DownloadCenterRepository? = null,
        private val sdRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = System::currentTimeMillis,
    ) : ViewModelProvider.Factory {
        /**
         * Ignores modelClass and always builds an SdVideoViewModel, cast to T.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            SdVideoViewModel(
                repository,
                deviceRepository,
                mediaRepository,
                operatePrefs,
                downloadCenterRepository,
                sdRefreshInvalidationStore,
                localMediaRefreshInvalidationStore,
                nowProvider
            ) as T
    }

    private companion object {
        private const val AUTO_REFRESH_STALE_WINDOW_MS = 600_000L
        /**
         * Number of files requested per page, for both the first page and later pages.
         */
        private const val PAGE_SIZE = 30
        /**
         * Result codes the device returns with each list page. Any value outside these four is
         * handled as a failed command.
         */
        private const val TF_RESULT_OK = 0
        private const val TF_RESULT_NO_FILE = -1
        private const val TF_RESULT_NO_CARD = -2
        private const val TF_RESULT_CARD_ERROR = -3
    }
}
