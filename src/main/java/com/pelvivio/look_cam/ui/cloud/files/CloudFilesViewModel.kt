/*
 * Drives the files page for one device. In remote mode it loads a day's clip list from the cloud
 * repository page by page. In local mode it lists the downloaded MP4 copies and legacy streams.
 * Both modes merge these with download-center tasks and legacy conversion states into
 * CloudFileItemUi rows. Every list change passes through withRebuiltItems, which rebuilds rows
 * from the cached fields (remoteItems, downloadedVideos, legacyItems, the task and identity maps)
 * and reconciles the selection key set. Loads go through load, which cancels the previous loadJob;
 * selection, downloads, conversion, deletion and playback are handled through edit mode and
 * emitted UiEvents.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.formatDateTimeYyyyMmDdHhMmSs
import com.pelvivio.look_cam.common.time.formatDateYyyyMmDd
import com.pelvivio.look_cam.common.time.todayStringYyyyMmDd
import com.pelvivio.look_cam.common.time.utcTimeZone
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.CloudFileItem
import com.pelvivio.look_cam.repository.cloud.CloudRepository
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideo
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownload
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadAudioExportStatus
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepository
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.download.CloudDownloadRequest
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import com.pelvivio.look_cam.ui.download.DownloadSourceType
import com.pelvivio.look_cam.ui.download.DownloadTaskStatus
import com.pelvivio.look_cam.ui.download.DownloadTaskUi
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import java.io.File
import java.util.TimeZone
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Sentinel day value that the date helpers here do not produce. Local mode starts with it, and
 * buildLocalItems then keeps every day.
 */
internal const val CLOUD_FILES_ALL_DATES_VALUE = "__all_dates__"
/**
 * One UTC zone is shared by todayString, toDayString and the playback begin string, so day
 * boundaries agree wherever clips are grouped, filtered or matched.
 */
private val CLOUD_UTC_TIME_ZONE: TimeZone = utcTimeZone()

/**
 * 返回去除首尾空白后的本地路径；仅当该路径指向非空文件时返回，否则为 null。
 */
internal fun DownloadTaskUi.existingLocalPath(): String? {
    // A null localPath becomes an empty string, so both null and whitespace-only paths return null
    // at the blank check.
    val path = localPath?.trim().orEmpty()
    if (path.isBlank()) return null
    val file = File(path)
    return path.takeIf {
        // Any exception from the file checks counts as no file; an existing zero-length file also
        // gives null.
        runCatching {
            file.isFile && file.length() > 0L
        }.getOrDefault(false)
    }
}

/**
 * Only FallbackSilent produces a warning. A non-blank failure message is shown as dynamic text;
 * otherwise the generic silent-audio string is used.
 */
private fun DownloadedCloudVideo.toAudioExportWarning(): UiText? {
    return when (audioExportStatus) {
        DownloadedCloudVideoAudioExportStatus.FallbackSilent -> {
            val failure = audioExportFailureMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { UiText.Dynamic(it) }
                ?: UiText.Resource(R.string.cloud_download_audio_fallback_silent)

            failure
        }

        else -> null
    }
}

/**
 * Legacy downloads carry no failure message, so FallbackSilent maps straight to the generic
 * string.
 */
private fun LegacyCloudDownload.toAudioExportWarning(): UiText? {
    return when (audioExportStatus) {
        LegacyCloudDownloadAudioExportStatus.FallbackSilent -> {
            UiText.Resource(R.string.cloud_download_audio_fallback_silent)
        }

        else -> null
    }
}

/**
 * nowMs is a parameter so callers can fix the clock. Uses the same UTC zone as toDayString, so
 * today compares equal with the day strings of timestamps from the same UTC day.
 */
internal fun todayString(nowMs: Long = System.currentTimeMillis()): String {
    return todayStringYyyyMmDd(nowMs, timeZone = CLOUD_UTC_TIME_ZONE)
}

/**
 * Used to build the local day list, filter local rows by day, and keep playback clips within the
 * selected clip's day.
 */
internal fun toDayString(timestamp: Long): String {
    return formatDateYyyyMmDd(timestamp, timeZone = CLOUD_UTC_TIME_ZONE)
}

/**
 * Files page of one camera's cloud recordings. Remote mode lists a day's clips page by page and
 * downloads them through the download center (which fetches, decrypts and remuxes); local mode
 * lists the copies already on this device, MP4 downloads and legacy CS streams alike.
 */
internal class CloudFilesViewModel(
    internal val deviceId: String,
    private val deviceDisplayName: String,
    localMode: Boolean,
    private val routeOwner: UiEvent.TopLevelTabOwner,
    private val cloudRepository: CloudRepository,
    private val mediaRepository: MediaRepository,
    internal val downloadCenterRepository: DownloadCenterRepository,
    private val cloudRefreshInvalidationStore: RefreshInvalidationStore,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
    private val legacyCloudDownloadRepository: LegacyCloudDownloadRepository,
    private val nowProvider: () -> Long = System::currentTimeMillis,
) : BaseViewModel<CloudFilesUiState>(
    CloudFilesUiState(
        day = if (localMode) CLOUD_FILES_ALL_DATES_VALUE else todayString(),
        isLocalMode = localMode,
    )
) {
    /**
     * Fixed at construction, with the same value as the state's isLocalMode; it chooses the
     * refresh store, the load path and the row builder.
     */
    internal val isLocalMode: Boolean = localMode

    /** Latest cloud download task per remote file id of this device. */
    internal var cloudDownloadTasksByFileId: Map<Int, DownloadTaskUi> = emptyMap()
    /**
     * Live conversion states keyed by legacyKey. In toItemUi an entry here overrides the state
     * derived from convertedMp4Path.
     */
    internal var legacyConversionStates: Map<String, LegacyCloudConversionState> = emptyMap()
    /**
     * Legacy copies of this device from the latest listing. They become local rows and are the
     * first place resolveRemoteLegacyItems looks for matches.
     */
    internal var legacyItems: List<LegacyCloudDownload> = emptyList()
    /** Legacy local copies matched to remote clips, keyed by the clip's id and start time. */
    internal var remoteLegacyItemsByIdentity: Map<Pair<Int, Long>, LegacyCloudDownload> = emptyMap()
    /** Remote clips of the selected day loaded so far, in page order. */
    internal var remoteItems: List<CloudFileItem> = emptyList()
    /**
     * Downloaded MP4 copies of this device. Local mode shows them directly; remote mode uses them
     * to mark clips as downloaded and to read their size.
     */
    private var downloadedVideos: List<DownloadedCloudVideo> = emptyList()
    /**
     * Last page loaded successfully, 0 before any load. loadMore asks for currentPage + 1, so a
     * failed later page is requested again on the next call.
     */
    private var currentPage = 0
    /**
     * Server-reported total for the day, compared with the merged row count to decide canLoadMore.
     */
    private var totalCount = 0
    /**
     * Job of the current load. load cancels it before starting another.
     */
    private var loadJob: Job? = null
    // Ids of tasks seen finished, so local mode relists its files only when a download completes.
    private var completedTaskIds: Set<String>? = null
    /**
     * Selected row keys, kept across row rebuilds and pruned by reconcileSelection. Insertion
     * order is kept.
     */
    private val selectedItemKeys = linkedSetOf<String>()
    /**
     * Records attempts and successes with nowProvider's clock, and takes the dirty mark from the
     * invalidation store.
     */
    private val autoRefreshGate = AutoRefreshGate(nowProvider)
    /**
     * Stale window of 600_000 ms, that is ten minutes.
     */
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)

    init {
        // Both collectors start before the first load, so task and conversion updates that arrive
        // during it are not missed.
        viewModelScope.launch {
            downloadCenterRepository.uiState.collect(CloudDownloadStateCollector(this@CloudFilesViewModel))
        }
        viewModelScope.launch {
            collectLegacyConversionStates(legacyCloudDownloadRepository, this@CloudFilesViewModel)
        }
        // The first load shows the full-screen spinner rather than the refresh indicator.
        load(showLoading = true, isRefresh = false)
    }

    /**
     * Clears the three loading flags and leaves rows and error fields as they were.
     */
    override fun onUnhandledException(t: Throwable) {
        setState { it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false) }
    }

    fun onStart() {
        // Local mode follows the local-media store and remote mode the cloud store, each keyed by
        // deviceId.
        val store = if (isLocalMode) localMediaRefreshInvalidationStore else cloudRefreshInvalidationStore
        autoRefreshGate.syncDirty(store.latestFor(deviceId))
        val state = uiState.value
        // No auto refresh while a load or refresh runs or while edit mode is on.
        if (state.isLoading || state.isRefreshing || state.isEditMode) return
        // The gate decides from the policy, whether rows exist and whether the last load failed. A
        // refresh it allows keeps the list visible.
        if (!autoRefreshGate.shouldRefresh(autoRefreshPolicy, state.items.isNotEmpty(), state.isError)) return
        load(showLoading = false, isRefresh = true)
    }

    /**
     * isRefresh = true makes remote mode call refreshCloudFileList instead of loadCloudFileList.
     */
    fun refresh() {
        // Ignored in edit mode so rows do not change under the user's selection.
        if (uiState.value.isEditMode) return
        load(showLoading = false, isRefresh = true)
    }

    fun reload() {
        val state = uiState.value
        if (state.isEditMode) return
        // Shows the full spinner only when there is nothing on screen; otherwise rows stay while
        // loading.
        load(showLoading = state.items.isEmpty(), isRefresh = false)
    }

    fun loadMore() {
        val state = uiState.value
        // Local mode has no paging. A running load, refresh or page fetch blocks a second fetch.
        if (isLocalMode || state.isLoading || state.isRefreshing || state.isLoadingMore) return
        if (!state.canLoadMore || state.isEditMode) return
        setState { it.copy(isLoadingMore = true) }
        // Bypasses load, so the previous job is not cancelled and no attempt is recorded with the
        // gate.
        loadJob = launchCatching { loadRemotePage(page = currentPage + 1, isRefresh = false) }
    }

    /**
     * Local mode filters the copies it holds; remote mode starts over with the new day's first
     * page.
     */
    fun selectDay(day: String) {
        if (day == uiState.value.day) return
        // Local rows are already in memory, so changing the day only refilters them.
        if (isLocalMode) {
            setState { current -> withRebuiltItems(current.copy(day = day)) }
            return
        }
        // Clears the previous day's paging and legacy matches before loading, so page 1 of the new
        // day does not merge with old rows.
        remoteItems = emptyList()
        remoteLegacyItemsByIdentity = emptyMap()
        currentPage = 0
        totalCount = 0
        setState { it.copy(day = day, items = emptyList(), canLoadMore = false, selectedCount = 0) }
        load(showLoading = true, isRefresh = false)
    }

    private fun load(showLoading: Boolean, isRefresh: Boolean) {
        // Cancelling first stops a slower earlier load from overwriting the result of this one.
        loadJob?.cancel()
        // A blank device id skips the repository and shows the device-not-found error right away.
        if (deviceId.isBlank()) {
            setState {
                it.copy(
                    isLoading = false,
                    isRefreshing = false,
                    isError = true,
                    errorMessage = UiText.Resource(R.string.device_not_found),
                )
            }
            return
        }
        setState { it.copy(isLoading = showLoading, isRefreshing = isRefresh, isLoadingMore = false) }
        // The attempt is recorded before the job starts; markSuccess follows only when a listing
        // completes.
        autoRefreshGate.markAttempt()
        loadJob = launchCatching {
            if (isLocalMode) {
                loadLocalItems()
            } else {
                loadRemotePage(page = 1, isRefresh = isRefresh)
            }
        }
    }

    private suspend fun loadLocalItems() {
        // The downloaded-video listing runs on the IO dispatcher; the legacy listing runs in the
        // caller's context.
        downloadedVideos = withContext(Dispatchers.IO) { cloudRepository.listDownloadedCloudVideos(deviceId) }
        legacyItems = legacyCloudDownloadRepository.listForDevice(deviceId)
        autoRefreshGate.markSuccess()
        // Collects the distinct UTC days of both kinds of copy, newest first. For example, two
        // videos on one day and a legacy copy from the day before give two entries, with the later
        // day first.
        val days = (downloadedVideos.map { it.lastModified } + legacyItems.map { it.timestampMs })
            .map(::toDayString)
            .distinct()
            .sortedDescending()
        // Local mode lists everything at once, so canLoadMore is false.
        setState { current ->
            withRebuiltItems(
                current.copy(
                    availableDays = days,
                    isLoading = false,
                    isRefreshing = false,
                    isError = false,
                    errorMessage = null,
                    canLoadMore = false,
                )
            )
        }
    }

    private suspend fun loadRemotePage(page: Int, isRefresh: Boolean) {
        // The day is read when the page load starts, so a later selectDay cannot change which day
        // this request asks for.
        val day = uiState.value.day
        val result = if (isRefresh) {
            cloudRepository.refreshCloudFileList(deviceId, day, page, PAGE_SIZE)
        } else {
            cloudRepository.loadCloudFileList(deviceId, day, page, PAGE_SIZE)
        }
        when (result) {
            is AppResult.Success -> {
                val loaded = result.data.items
                // Page 1 replaces the list. Later pages append and drop repeated fileIds, keeping
                // the earlier copy: page 1 with ids 1–20 and page 2 with ids 20–39 merge into 39
                // rows.
                val merged = if (page <= 1) loaded else (remoteItems + loaded).distinctBy { it.fileId }
                remoteItems = merged
                currentPage = page
                totalCount = result.data.totalCount
                // Local copies, legacy matches and the task map are read again with every page, so
                // new rows show current download status.
                downloadedVideos = withContext(Dispatchers.IO) { cloudRepository.listDownloadedCloudVideos(deviceId) }
                legacyItems = legacyCloudDownloadRepository.listForDevice(deviceId)
                remoteLegacyItemsByIdentity = resolveRemoteLegacyItems(merged, legacyItems, legacyCloudDownloadRepository)
                cloudDownloadTasksByFileId = downloadCenterRepository.cloudTaskMap(deviceId)
                // A non-null summary means this device has active cloud downloads; it drives
                // isDownloading and the summary bar.
                val summary = downloadCenterRepository.buildActiveSummary(DownloadSourceType.Cloud, deviceId)
                autoRefreshGate.markSuccess()
                // Example of canLoadMore: total 45 with 40 merged gives true; a third page of 5
                // brings merged to 45, which gives false.
                setState { current ->
                    withRebuiltItems(
                        current.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            isError = false,
                            errorMessage = null,
                            // An empty page ends paging even when the total promises more.
                            canLoadMore = loaded.isNotEmpty() && merged.size < totalCount,
                            isDownloading = summary != null,
                            downloadSummary = summary,
                        )
                    )
                }
            }

            is AppResult.Error -> {
                // A first-page failure shows the error state. Rows already in state are left in
                // place.
                if (page <= 1) {
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            isError = true,
                            errorMessage = result.message,
                        )
                    }
                } else {
                    // A later-page failure keeps the loaded rows and currentPage, stops the footer
                    // spinner and reports the error as a toast.
                    setState { it.copy(isLoadingMore = false) }
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    /**
     * Legacy copies already listed are matched in memory; the repository is asked only for clips
     * that match none of them.
     */
    internal suspend fun resolveRemoteLegacyItems(
        remoteItems: List<CloudFileItem>,
        legacyItems: List<LegacyCloudDownload>,
        repository: LegacyCloudDownloadRepository,
    ): Map<Pair<Int, Long>, LegacyCloudDownload> {
        // Without a device id nothing can match, so the repository is not queried.
        if (deviceId.isBlank()) return emptyMap()
        val resolved = mutableMapOf<Pair<Int, Long>, LegacyCloudDownload>()
        // A match needs equal clip ids and a legacy timestamp equal to the clip's begin time.
        // Clips without an in-memory match cause one repository lookup each.
        remoteItems.forEach { remote ->
            val match = legacyItems.firstOrNull { legacy ->
                legacy.candidateRemoteFileId == remote.fileId && legacy.timestampMs == remote.timestampBeginMs
            } ?: repository.findForCloudFile(deviceId, remote.fileId, remote.timestampBeginMs)
            if (match != null) {
                // Keyed by clip id and begin time, the same pair buildRemoteItems looks up.
                resolved[remote.fileId to remote.timestampBeginMs] = match
            }
        }
        return resolved
    }

    /** Re-reads the task map's effect on the rows and the summary bar. */
    internal fun refreshRemoteState() {
        // Runs in its own coroutine, not in loadJob, so a new load does not cancel it.
        viewModelScope.launch {
            // A task that finished since the last read has a new local copy to pick up.
            val downloadedIds = downloadedVideos.mapTo(HashSet()) { it.fileId }
            if (cloudDownloadTasksByFileId.any { (fileId, task) ->
                    task.status == DownloadTaskStatus.Succeeded && fileId !in downloadedIds
                }
            ) {
                downloadedVideos = withContext(Dispatchers.IO) { cloudRepository.listDownloadedCloudVideos(deviceId) }
            }
            // The summary is read again so the bar drops finished tasks.
            val summary = downloadCenterRepository.buildActiveSummary(DownloadSourceType.Cloud, deviceId)
            setState { current ->
                withRebuiltItems(current.copy(isDownloading = summary != null, downloadSummary = summary))
            }
        }
    }

    /**
     * The first call only records the finished tasks, since the initial load lists the files
     * anyway; later calls relist when a task has finished since.
     */
    internal suspend fun refreshLocalItemsAfterCloudDownload(tasks: Map<Int, DownloadTaskUi>) {
        // Only task ids of Succeeded tasks count.
        val completed = tasks.values
            .filter { it.status == DownloadTaskStatus.Succeeded }
            .mapTo(HashSet()) { it.taskId }
        // completedTaskIds is replaced before the check, so the next call compares against this
        // call's set.
        val previous = completedTaskIds
        completedTaskIds = completed
        // For example, previous {a} and now {a, b} relists; now {a} or {} does not, so removed
        // tasks do not trigger a relisting.
        if (previous == null || previous.containsAll(completed)) return
        loadLocalItems()
    }

    /**
     * Builds rows for the current mode, then marks which of them show a checkbox and are selected.
     */
    internal fun rebuildItemsForState(state: CloudFilesUiState): List<CloudFileItemUi> {
        val items = if (isLocalMode) buildLocalItems(state.day) else buildRemoteItems()
        return applySelectionState(items, state.isEditMode)
    }

    /**
     * Keeps only keys of rows that can still be selected and gives the selected count; leaving
     * edit mode clears the selection.
     */
    internal fun reconcileSelection(items: List<CloudFileItemUi>, isEditMode: Boolean): Int {
        // Outside edit mode the selection is emptied, so a later edit session starts clean.
        if (!isEditMode) {
            selectedItemKeys.clear()
            return 0
        }
        // Drops keys of rows that are gone or can no longer be selected, such as a row whose
        // download has started.
        selectedItemKeys.retainAll(items.filter { it.showSelection }.mapTo(HashSet()) { it.itemKey })
        return selectedItemKeys.size
    }

    /**
     * The rebuilt rows and the selected count come from one pass, so they cannot disagree in the
     * new state.
     */
    private fun withRebuiltItems(state: CloudFilesUiState): CloudFilesUiState {
        val items = rebuildItemsForState(state)
        return state.copy(items = items, selectedCount = reconcileSelection(items, state.isEditMode))
    }

    private fun buildRemoteItems(): List<CloudFileItemUi> {
        // Downloaded copies are looked up by file id; if ids repeat, the last copy wins.
        val downloadedById = downloadedVideos.associateBy { it.fileId }
        // A clip with a matched legacy copy becomes a legacy row and skips the task and MP4 logic
        // below.
        return remoteItems.map { remote ->
            remoteLegacyItemsByIdentity[remote.fileId to remote.timestampBeginMs]?.let { legacy ->
                return@map legacy.toItemUi(
                    source = CloudFileSource.Cloud,
                    fileId = remote.fileId,
                    name = remote.title,
                    lastModified = remote.timestampBeginMs,
                )
            }
            val task = cloudDownloadTasksByFileId[remote.fileId]
            val downloaded = downloadedById[remote.fileId]
            // A finished task's file is preferred when it exists and is not empty; otherwise the
            // listed MP4 copy is used.
            val localPath = task?.existingLocalPath() ?: downloaded?.absolutePath
            // Queued and running tasks win over a local copy. A clip whose task ended without a
            // usable file and that has no listed copy is ReadyToDownload.
            val status = when {
                task?.status == DownloadTaskStatus.Queued -> CloudFileStatus.Queued
                task?.status == DownloadTaskStatus.Running -> CloudFileStatus.Downloading
                localPath != null -> CloudFileStatus.Downloaded
                else -> CloudFileStatus.ReadyToDownload
            }
            val isActive = status == CloudFileStatus.Queued || status == CloudFileStatus.Downloading
            // 0 when there is no task or its size is unknown.
            val totalBytes = task?.totalBytes ?: 0L
            // Size comes from the local copy when there is one, and from the task total otherwise.
            CloudFileItemUi(
                fileId = remote.fileId,
                name = remote.title,
                lastModified = remote.timestampBeginMs,
                sizeBytes = downloaded?.sizeBytes ?: totalBytes,
                source = CloudFileSource.Cloud,
                localPath = if (isActive) null else localPath,
                status = status,
                progressPercent = if (isActive && totalBytes > 0L) {
                    ((task?.downloadedBytes ?: 0L) * 100 / totalBytes).toInt()
                } else {
                    // Integer percentage: 512 of 2048 bytes gives 25. The multiplication is done
                    // in Long before dividing.
                    0
                },
                progressIndeterminate = isActive && totalBytes <= 0L,
                showActionButton = isActive || localPath == null,
                actionIsPause = isActive,
                audioExportWarning = downloaded?.toAudioExportWarning(),
            )
        }
    }

    /**
     * Local MP4 rows have no task status; each is shown as downloaded with no action button.
     */
    private fun buildLocalItems(day: String): List<CloudFileItemUi> {
        val videos = downloadedVideos.map { video ->
            CloudFileItemUi(
                fileId = video.fileId,
                name = video.displayName,
                lastModified = video.lastModified,
                sizeBytes = video.sizeBytes,
                source = CloudFileSource.Local,
                localPath = video.absolutePath,
                status = CloudFileStatus.Downloaded,
                showActionButton = false,
                audioExportWarning = video.toAudioExportWarning(),
            )
        }
        // A legacy copy without a candidate remote id gets file id 0.
        val legacy = legacyItems.map { download ->
            download.toItemUi(
                source = CloudFileSource.Local,
                fileId = download.candidateRemoteFileId ?: 0,
                name = download.displayName,
                lastModified = download.timestampMs,
            )
        }
        // The sentinel day keeps every row; otherwise a row is kept when its UTC day equals the
        // selected day. Both kinds are sorted together, newest first.
        return (videos + legacy)
            .filter { day == CLOUD_FILES_ALL_DATES_VALUE || toDayString(it.lastModified) == day }
            .sortedByDescending { it.lastModified }
    }

    /**
     * Builds a row for a legacy stream. The caller supplies id, name and time, taken from the
     * remote clip in remote mode and from the download in local mode.
     */
    private fun LegacyCloudDownload.toItemUi(
        source: CloudFileSource,
        fileId: Int,
        name: String,
        lastModified: Long,
    ): CloudFileItemUi {
        // A blank converted path counts as not converted.
        val converted = convertedMp4Path?.takeIf { it.isNotBlank() }
        // The row's local path is the raw stream file. The item key is the legacyKey with a
        // "legacy:" prefix, and a live conversion state overrides Ready or NotRequested, which is
        // derived from the converted path.
        return CloudFileItemUi(
            fileId = fileId,
            name = name,
            lastModified = lastModified,
            sizeBytes = sizeBytes,
            source = source,
            format = CloudFileFormat.LegacyCsStream,
            localPath = sourcePath,
            itemKey = "legacy:$legacyKey",
            legacyKey = legacyKey,
            convertedMp4Path = converted,
            legacyConversionState = legacyConversionStates[legacyKey]
                ?: if (converted != null) LegacyCloudConversionState.Ready else LegacyCloudConversionState.NotRequested,
            status = CloudFileStatus.Downloaded,
            showActionButton = false,
            audioExportWarning = toAudioExportWarning(),
        )
    }

    /** Rows being downloaded cannot be selected in remote mode; every local row can. */
    private fun isSelectable(item: CloudFileItemUi): Boolean =
        isLocalMode || (item.localPath?.isNotBlank() ?: !item.actionIsPause)

    /**
     * Outside edit mode every row loses its checkbox and its selected mark. Inside it, a row is
     * selected only if it can be selected and its key is in the set.
     */
    private fun applySelectionState(items: List<CloudFileItemUi>, isEditMode: Boolean): List<CloudFileItemUi> =
        items.map { item ->
            val selectable = isEditMode && isSelectable(item)
            item.copy(showSelection = selectable, selected = selectable && item.itemKey in selectedItemKeys)
        }

    /**
     * Reuses the rows already in state instead of rebuilding them from the source lists, then
     * reconciles the key set with them.
     */
    private fun updateSelection(isEditMode: Boolean) {
        setState { current ->
            val items = applySelectionState(current.items, isEditMode)
            current.copy(
                isEditMode = isEditMode,
                items = items,
                selectedCount = reconcileSelection(items, isEditMode),
            )
        }
    }

    /**
     * Entering edit mode starts with an empty selection.
     */
    fun toggleEditMode() {
        if (uiState.value.isEditMode) {
            exitEditMode()
            return
        }
        selectedItemKeys.clear()
        updateSelection(isEditMode = true)
    }

    /** A long press selects the row; it gives false when the row cannot be selected. */
    fun startSelection(item: CloudFileItemUi): Boolean {
        // In edit mode a long press acts like a tap and toggles the row.
        if (uiState.value.isEditMode) {
            toggleFileSelection(item)
            return true
        }
        // The row is checked before edit mode starts, so a long press on an unselectable row does
        // not enter edit mode.
        if (!isSelectable(item)) return false
        selectedItemKeys.clear()
        selectedItemKeys += item.itemKey
        updateSelection(isEditMode = true)
        return true
    }

    fun exitEditMode() {
        if (!uiState.value.isEditMode) return
        selectedItemKeys.clear()
        updateSelection(isEditMode = false)
    }

    /**
     * Ignored outside edit mode or for unselectable rows.
     */
    fun toggleFileSelection(item: CloudFileItemUi) {
        if (!uiState.value.isEditMode || !isSelectable(item)) return
        // add returns false when the key is already there, and the key is then removed, so the
        // call toggles.
        if (!selectedItemKeys.add(item.itemKey)) {
            selectedItemKeys.remove(item.itemKey)
        }
        updateSelection(isEditMode = true)
    }

    fun toggleSelectAll() {
        val state = uiState.value
        if (!state.isEditMode) return
        val selectableKeys = state.items.filter { it.showSelection }.map { it.itemKey }
        // Clears the selection when every selectable row is already selected; otherwise adds the
        // rest. With no selectable rows nothing is added.
        if (selectableKeys.isNotEmpty() && selectedItemKeys.containsAll(selectableKeys)) {
            selectedItemKeys.clear()
        } else {
            selectedItemKeys += selectableKeys
        }
        updateSelection(isEditMode = true)
    }

    /**
     * Requires showSelection, so keys of rows that are hidden or unselectable do not count.
     */
    private fun selectedItems(): List<CloudFileItemUi> =
        uiState.value.items.filter { it.showSelection && it.selected }

    /** A legacy stream exports only its converted MP4; rows with nothing to export are left out. */
    fun selectedExportableLocalPaths(): List<String> =
        selectedItems().mapNotNull { item ->
            val path = if (item.isLegacyCsStream) item.convertedMp4Path else item.localPath
            path?.trim()?.takeIf { it.isNotBlank() }
        }

    /** Cancels an active download of the row, or queues one when it has no local copy yet. */
    fun handlePrimaryAction(item: CloudFileItemUi) {
        if (item.status == CloudFileStatus.Queued || item.status == CloudFileStatus.Downloading) {
            // The task id comes from the task map. If no task is recorded for the file, nothing is
            // cancelled.
            cloudDownloadTasksByFileId[item.fileId]?.taskId?.let(downloadCenterRepository::cancelTask)
            return
        }
        // A row with a local copy gets a toast instead of a second download.
        if (!item.localPath.isNullOrBlank()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_already_downloaded)))
            return
        }
        enqueueDownloads(listOf(item))
    }

    fun downloadSelected() {
        if (!uiState.value.isEditMode) return
        val selected = selectedItems()
        if (selected.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        // Only rows with no local copy and ReadyToDownload are queued; queued, running and
        // downloaded rows are skipped.
        val downloadable = selected.filter {
            it.localPath.isNullOrBlank() && it.status == CloudFileStatus.ReadyToDownload
        }
        if (downloadable.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_already_downloaded)))
            return
        }
        // Enqueueing runs in the background while edit mode is left at once.
        enqueueDownloads(downloadable)
        exitEditMode()
    }

    /**
     * Each request gets a fresh random task id. A blank device display name falls back to the
     * device id.
     */
    private fun enqueueDownloads(items: List<CloudFileItemUi>) {
        launchCatching {
            downloadCenterRepository.enqueueCloudDownloads(
                items.map { item ->
                    CloudDownloadRequest(
                        taskId = UUID.randomUUID().toString(),
                        deviceId = deviceId,
                        deviceDisplayName = deviceDisplayName.ifBlank { deviceId },
                        fileId = item.fileId,
                        displayName = item.name,
                        lastModifiedMs = item.lastModified,
                    )
                }
            )
            // Read straight away so the rows show their queued state before the next emission.
            cloudDownloadTasksByFileId = downloadCenterRepository.cloudTaskMap(deviceId)
            // refreshRemoteState then rebuilds the rows from the new map.
            refreshRemoteState()
        }
    }

    /**
     * A local copy plays in the cloud player, a legacy stream from its raw file (the player parses
     * the cloud stream itself). A clip without a local copy plays from its signed URL and plays on
     * into the following clips of its day. The play lookup from the clip's begin gives each clip's
     * URL and begin/end, so the player knows every length; a local copy plays without them when
     * the lookup fails.
     */
    fun playFile(item: CloudFileItemUi) {
        // A whitespace-only path counts as no local copy.
        val localPath = item.localPath?.trim().orEmpty()
        // In local mode a row without a file cannot stream, so it only shows a toast.
        if (localPath.isBlank() && isLocalMode) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_file)))
            return
        }
        launchCatching {
            // The clip start is formatted in UTC, the zone used for the day strings, as the begin
            // of the lookup.
            val begin = formatDateTimeYyyyMmDdHhMmSs(item.lastModified, timeZone = CLOUD_UTC_TIME_ZONE)
            val result = cloudRepository.loadCloudPlaybackSignedUrls(deviceId, begin)
            // Keeps the clips from the selected clip onward while they fall on its UTC day. For
            // example, ids [7, 8, 9, 10] with 10 on the next day give [8, 9] for clip 8. If the
            // clip is not in the result, the list is empty.
            val clips = (result as? AppResult.Success)?.data.orEmpty()
                .dropWhile { it.fileId != item.fileId }
                .takeWhile { toDayString(it.timestampBeginSeconds * 1000L) == toDayString(item.lastModified) }
            // Begin and end are in seconds. A negative span becomes 0 ms.
            val durationsMs = clips.map { (it.timestampEndSeconds - it.timestampBeginSeconds).coerceAtLeast(0L) * 1000L }
            when {
                // A local file plays even when the lookup failed, and gets at most the first
                // clip's duration.
                localPath.isNotBlank() -> openPlayer(item, localPath = localPath, durationsMs = durationsMs.take(1))
                // Without a local file, a lookup error is shown before the empty-list case.
                result is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
                clips.isEmpty() -> emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_file)))
                else -> openPlayer(item, urlList = clips.map { it.fileUrl }, durationsMs = durationsMs)
            }
        }
    }

    /**
     * Either localPath or urlList is filled; the player's url is the first URL, or an empty string
     * for local playback.
     */
    private fun openPlayer(
        item: CloudFileItemUi,
        localPath: String = "",
        urlList: List<String> = emptyList(),
        durationsMs: List<Long>,
    ) {
        emitEvent(
            UiEvent.OpenCloudVideoPlayer(
                owner = routeOwner,
                deviceId = deviceId,
                deviceDisplayName = deviceDisplayName,
                titleText = item.name,
                url = urlList.firstOrNull().orEmpty(),
                urlList = urlList,
                localPath = localPath,
                playlistItemDurationsMs = durationsMs,
            )
        )
    }

    /**
     * Playback from the selection needs exactly one selected row.
     */
    fun playSelectedLocalFile() {
        val selected = selectedItems()
        if (selected.size != 1) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        playFile(selected.first())
    }

    /**
     * Rows without a legacy key are not legacy. Local copies are searched before the legacy
     * matches of remote clips.
     */
    private fun findLegacyDownload(item: CloudFileItemUi): LegacyCloudDownload? {
        val key = item.legacyKey ?: return null
        return legacyItems.firstOrNull { it.legacyKey == key }
            ?: remoteLegacyItemsByIdentity.values.firstOrNull { it.legacyKey == key }
    }

    /** Progress and the result arrive through the conversion states. */
    fun convertLegacyFile(item: CloudFileItemUi) {
        // The download is looked up again from the cached lists, so a row whose copy has since
        // gone gets a toast.
        val download = findLegacyDownload(item)
        if (download == null) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.global_no_file)))
            return
        }
        legacyCloudDownloadRepository.startConversion(download)
    }

    fun convertSelectedLegacyFiles() {
        // Skips non-legacy rows, rows already converted and rows whose conversion is running.
        val convertible = selectedItems().filter { item ->
            item.isLegacyCsStream &&
                item.convertedMp4Path.isNullOrBlank() &&
                item.legacyConversionState != LegacyCloudConversionState.Converting
        }
        if (convertible.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        // Starts one conversion per row, then leaves edit mode.
        convertible.forEach(::convertLegacyFile)
        exitEditMode()
    }

    fun deleteLocalFile(item: CloudFileItemUi) {
        launchCatching {
            // The list is refreshed before the toast, whether or not the delete succeeded.
            val deleted = deleteLocalCopy(item)
            afterLocalDelete()
            emitEvent(
                UiEvent.Toast(
                    UiText.Resource(if (deleted) R.string.media_delete_success else R.string.media_delete_failed)
                )
            )
        }
    }

    fun deleteSelectedLocalFiles() {
        // Local mode deletes every selected row; remote mode only rows that have a local copy.
        val targets = selectedItems().filter { isLocalMode || !it.localPath.isNullOrBlank() }
        if (targets.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        launchCatching {
            // Failures are counted rather than stopping the loop, so the remaining rows are still
            // tried.
            var failed = 0
            targets.forEach { item ->
                if (!deleteLocalCopy(item)) failed++
            }
            // Edit mode is left before relisting, so the rebuilt rows carry no selection.
            exitEditMode()
            afterLocalDelete()
            emitEvent(
                UiEvent.Toast(
                    if (failed == 0) {
                        UiText.Resource(R.string.cloudsd_delete_selected_success)
                    } else {
                        UiText.Resource(R.string.media_delete_failed)
                    }
                )
            )
        }
    }

    /**
     * Returns whether something was deleted; false when there was nothing to delete.
     */
    private suspend fun deleteLocalCopy(item: CloudFileItemUi): Boolean {
        if (item.isLegacyCsStream) {
            // Legacy rows are deleted through their repository record, not through the row's path.
            val download = findLegacyDownload(item) ?: return false
            return legacyCloudDownloadRepository.delete(download)
        }
        if (item.localPath.isNullOrBlank()) return false
        // MP4 copies are deleted by device and file id on the IO dispatcher.
        return withContext(Dispatchers.IO) { cloudRepository.deleteDownloadedCloudVideo(deviceId, item.fileId) }
    }

    /** Lists the local copies again and tells the other media pages that files went away. */
    private suspend fun afterLocalDelete() {
        // The cached media list is invalidated first, then both stores are marked dirty so pages
        // of either mode reload when they next start.
        mediaRepository.invalidateLocalMediaCache()
        localMediaRefreshInvalidationStore.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
        cloudRefreshInvalidationStore.markDirty(deviceId, PageRefreshReason.MutationSucceeded)
        // Local mode relists everything, including the available days.
        if (isLocalMode) {
            loadLocalItems()
            return
        }
        // Remote mode keeps its loaded pages and only refreshes the local copies and their legacy
        // matches.
        downloadedVideos = withContext(Dispatchers.IO) { cloudRepository.listDownloadedCloudVideos(deviceId) }
        legacyItems = legacyCloudDownloadRepository.listForDevice(deviceId)
        remoteLegacyItemsByIdentity = resolveRemoteLegacyItems(remoteItems, legacyItems, legacyCloudDownloadRepository)
        setState { current -> withRebuiltItems(current) }
    }

    /**
     * Holds the constructor arguments and passes them on unchanged, except that create trims the
     * device id.
     */
    class Factory(
        private val deviceId: String,
        private val deviceDisplayName: String,
        private val localMode: Boolean,
        private val routeOwner: UiEvent.TopLevelTabOwner,
        private val cloudRepository: CloudRepository,
        private val mediaRepository: MediaRepository,
        private val downloadCenterRepository: DownloadCenterRepository,
        private val cloudRefreshInvalidationStore: RefreshInvalidationStore,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore,
        private val legacyCloudDownloadRepository: LegacyCloudDownloadRepository,
    ) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds CloudFilesViewModel.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            CloudFilesViewModel(
                deviceId = deviceId.trim(),
                deviceDisplayName = deviceDisplayName,
                localMode = localMode,
                routeOwner = routeOwner,
                cloudRepository = cloudRepository,
                mediaRepository = mediaRepository,
                downloadCenterRepository = downloadCenterRepository,
                cloudRefreshInvalidationStore = cloudRefreshInvalidationStore,
                localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
                legacyCloudDownloadRepository = legacyCloudDownloadRepository,
            ) as T
    }

    private companion object {
        /**
         * Idle time after which onStart may refresh again.
         */
        private const val AUTO_REFRESH_STALE_WINDOW_MS = 600_000L
        /**
         * Rows asked for per page from the cloud listing.
         */
        private const val PAGE_SIZE = 20
    }
}
