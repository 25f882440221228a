/*
 * Holds the state of an album page that lists local photos and videos, scanned through
 * MediaRepository and filtered by devices from DeviceRepository. Each full load runs through
 * performReloadAll and stores two full lists, newest first, in allPhotos and allVideos. Every
 * visible list is then cut from those lists in memory: filtered by the selected device, then
 * trimmed to a prefix sized in steps of PAGE_SIZE. Multi-selection lives in selectedPaths and is
 * copied onto items by applySelectionState after each change. Deletions update the in-memory lists
 * directly, and reloads are ordered by loadToken so that a stale scan never overwrites a newer
 * one.
 */
package com.pelvivio.look_cam.ui.photos

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.mvvm.BaseViewModel
import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceRepository
import com.pelvivio.look_cam.repository.media.LocalMediaFile
import com.pelvivio.look_cam.repository.media.MediaRepository
import com.pelvivio.look_cam.ui.common.SingleFlightAction
import com.pelvivio.look_cam.ui.common.launchSingleFlightCatching
import com.pelvivio.look_cam.ui.refresh.AutoRefreshGate
import com.pelvivio.look_cam.ui.refresh.AutoRefreshPolicy
import com.pelvivio.look_cam.ui.refresh.PageRefreshReason
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName

/**
 * “图集”页 ViewModel。
 *
 * 这里负责收口图片、视频、设备筛选、编辑模式和分页截断。
 * 由于本地媒体库不是远程分页接口，因此分页是基于“已扫描列表 -> 再做本地裁剪”的模拟分页。
 */
class PhotosViewModel(
    private val repository: MediaRepository,
    private val deviceRepository: DeviceRepository,
    private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
    private val nowProvider: () -> Long = { System.currentTimeMillis() }
) : BaseViewModel<PhotosUiState>(PhotosUiState()) {

    // Incremented at the start of each performReloadAll and checked again after each suspending
    // step; a run whose token is no longer the latest returns without writing lists or state.
    private var loadToken: Long = 0L
    // Shared by reload() and refresh(), so both go through the same single-flight gate;
    // reloadAll() launches without it.
    private val refreshAction = SingleFlightAction()
    // Gets markAttempt on every full reload and markSuccess only when the active mode's scan
    // succeeds; onStart asks it whether to refresh automatically.
    private val autoRefreshGate = AutoRefreshGate(nowProvider = nowProvider)
    // Staleness window of 600000 ms, which is 10 minutes.
    private val autoRefreshPolicy = AutoRefreshPolicy(AUTO_REFRESH_STALE_WINDOW_MS)

    // Full scanned lists, newest first; what the page shows is always a device-filtered prefix of
    // one of them.
    private var allPhotos: List<PhotoItemUi> = emptyList()
    private var allVideos: List<PhotoItemUi> = emptyList()
    // Linked set, so selectedMediaPaths returns paths in the order they were picked. Item selected
    // flags are derived from this set, so it must be updated before applySelectionState runs.
    private val selectedPaths: MutableSet<String> = linkedSetOf()

    init {
        // Construction immediately starts a first full scan with the full-page loading indicator.
        reloadAll(showLoading = true)
    }

    // Also used as onError for the single-flight launches. Clears all three progress flags so no
    // spinner stays stuck, and shows the error page only when nothing is on screen yet.
    override fun onUnhandledException(throwable: Throwable) {
        setState {
            it.copy(
                isLoading = false,
                isRefreshing = false,
                isLoadingMore = false,
                // 首屏失败才显示错误页；刷新失败时继续保留旧快照。
                isError = it.items.isEmpty(),
                errorMessage = if (it.items.isEmpty()) {
                    UiText.Resource(R.string.global_refresh_failed)
                } else {
                    null
                }
            )
        }
    }

    /**
     * 页面可见时按脏标记与 10 分钟过期窗口决定是否触发一次自动刷新。
     */
    fun onStart() {
        // The dirty mark is synced before the staleness check, so a mutation recorded for the
        // currently selected device (or for all devices when it is null) can force a refresh.
        // Without a store, null is passed.
        autoRefreshGate.syncDirty(
            invalidation = localMediaRefreshInvalidationStore?.latestFor(
                deviceId = uiState.value.selectedDeviceId
            )
        )
        val current = uiState.value
        if (
            !autoRefreshGate.shouldRefresh(
                policy = autoRefreshPolicy,
                hasContent = current.items.isNotEmpty(),
                isError = current.isError
            )
        ) {
            return
        }
        // Automatic refreshes use the repository refresh calls and reset the list to the first
        // page.
        reloadAll(showLoading = false, isRefresh = true)
    }

    fun openVideoMode(deviceId: String?) {
        // A blank id becomes null, and performReloadAll then keeps the current device filter;
        // openVideoMode(null) therefore does not clear the filter.
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        reloadAll(
            showLoading = true,
            forcedDeviceId = normalized,
            forcedMode = AlbumMode.Video
        )
    }

    fun selectMode(mode: AlbumMode) {
        // Re-selecting the current mode keeps the selection and the number of loaded items.
        if (mode == uiState.value.mode) {
            return
        }
        // Switching mode uses only the in-memory lists, with no rescan, and drops back to the
        // first page. Example: 150 videos give 60 items and canLoadMore = true.
        selectedPaths.clear()
        val sourceList = filterMedia(sourceList(mode), uiState.value.selectedDeviceId)
        val firstPageItems = sourceList.take(PAGE_SIZE)
        setState {
            it.copy(
                mode = mode,
                isRefreshing = false,
                isLoadingMore = false,
                canLoadMore = sourceList.size > firstPageItems.size,
                isError = false,
                errorMessage = null,
                isEditMode = false,
                selectedCount = 0,
                items = applySelectionState(items = firstPageItems, isEditMode = false)
            )
        }
    }

    // Outside edit mode, a click changes nothing here.
    fun onMediaClick(item: PhotoItemUi) {
        if (!uiState.value.isEditMode) {
            return
        }
        toggleSelection(item)
    }

    fun toggleSelectAll() {
        val current = uiState.value
        if (!current.isEditMode || current.items.isEmpty()) {
            return
        }
        // Only the loaded page is checked and added. Items beyond the current prefix are never
        // selected by select-all.
        val allSelected = current.items.all { it.selected }
        if (allSelected) {
            selectedPaths.clear()
        } else {
            current.items.forEach { selectedPaths.add(it.path) }
        }
        setState {
            it.copy(
                selectedCount = selectedPaths.size,
                items = applySelectionState(items = it.items, isEditMode = true)
            )
        }
    }

    // Returns a copy, so later changes to the selection do not affect the caller's list.
    fun selectedMediaPaths(): List<String> {
        return selectedPaths.toList()
    }

    fun selectDevice(deviceId: String?) {
        // The label comes from the current deviceOptions. An id that is not in them still filters
        // the list, and its label is built with an empty alias.
        val normalized = deviceId?.trim()?.takeIf { it.isNotBlank() }
        selectedPaths.clear()
        val label = buildSelectedDeviceLabel(
            deviceId = normalized,
            options = uiState.value.deviceOptions
        )
        val sourceList = filterMedia(sourceList(uiState.value.mode), normalized)
        val firstPageItems = sourceList.take(PAGE_SIZE)
        setState {
            it.copy(
                selectedDeviceId = normalized,
                selectedDeviceLabel = label,
                isRefreshing = false,
                isLoadingMore = false,
                canLoadMore = sourceList.size > firstPageItems.size,
                isError = false,
                errorMessage = null,
                isEditMode = false,
                selectedCount = 0,
                items = applySelectionState(items = firstPageItems, isEditMode = false)
            )
        }
    }

    fun loadMore() {
        val current = uiState.value
        // Paging is blocked while any load is in progress, when nothing remains, and in edit mode.
        if (current.isLoading || current.isRefreshing || current.isLoadingMore || !current.canLoadMore || current.isEditMode) {
            return
        }
        // Both isLoadingMore writes happen in the same synchronous call, because the next page is
        // cut from memory.
        setState { it.copy(isLoadingMore = true) }

        val sourceList = filterMedia(sourceList(current.mode), current.selectedDeviceId)
        // Example: 60 shown and 100 matching gives nextSize = min(120, 100) = 100, and canLoadMore
        // becomes false.
        val nextSize = (current.items.size + PAGE_SIZE).coerceAtMost(sourceList.size)
        val nextItems = sourceList.take(nextSize)
        setState {
            it.copy(
                isLoadingMore = false,
                canLoadMore = sourceList.size > nextItems.size,
                items = applySelectionState(items = nextItems, isEditMode = current.isEditMode)
            )
        }
    }

    /**
     * 在浏览与编辑模式之间切换；进入编辑时清空已选结果。
     */
    fun toggleEditMode() {
        // Leaving edit mode also clears the selection, through exitEditMode.
        if (uiState.value.isEditMode) {
            exitEditMode()
            return
        }
        selectedPaths.clear()
        setState {
            it.copy(
                isEditMode = true,
                selectedCount = 0,
                items = applySelectionState(items = it.items, isEditMode = true)
            )
        }
    }

    fun startSelection(item: PhotoItemUi) {
        val current = uiState.value
        // 长按作用到当前列表中不存在的媒体时直接忽略。
        if (current.items.none { it.path == item.path }) {
            return
        }
        // In edit mode a long press acts like a tap and toggles the item.
        if (current.isEditMode) {
            toggleSelection(item)
            return
        }
        selectedPaths.clear()
        selectedPaths.add(item.path)
        setState {
            it.copy(
                isEditMode = true,
                selectedCount = 1,
                items = applySelectionState(items = it.items, isEditMode = true)
            )
        }
    }

    /**
     * 删除当前已选本地文件。
     * 全部删除成功后直接局部移除列表项，不重新做全量扫描；
     * 任一文件删除失败时只提示第一条错误。
     */
    fun deleteSelected() {
        // Targets are copied before launching, so changes to the selection during the deletions do
        // not change what gets deleted.
        val targets = selectedPaths.toList()
        if (targets.isEmpty()) {
            emitEvent(UiEvent.Toast(UiText.Resource(R.string.cloudsd_need_select_file)))
            return
        }
        launchCatching {
            var firstError: UiText? = null
            // Deletes one by one and keeps going after a failure. If any file fails, only the
            // first error message is shown, and the lists, selection and edit mode are left as
            // they were.
            targets.forEach { path ->
                when (val result = repository.deleteLocalMedia(path)) {
                    is AppResult.Success -> Unit
                    is AppResult.Error -> {
                        if (firstError == null) {
                            firstError = result.message
                        }
                    }
                }
            }
            if (firstError != null) {
                // The `!!` is needed because firstError is a var captured by the lambda and cannot
                // be smart-cast.
                emitEvent(UiEvent.Toast(firstError!!))
            } else {
                // Marks the page's invalidation as dirty for the selected device, so the next
                // onStart check sees the change.
                localMediaRefreshInvalidationStore?.markDirty(
                    deviceId = uiState.value.selectedDeviceId,
                    reason = PageRefreshReason.MutationSucceeded
                )
                allPhotos = allPhotos.filterNot { it.path in targets }
                allVideos = allVideos.filterNot { it.path in targets }
                selectedPaths.clear()
                val sourceList = filterMedia(sourceList(uiState.value.mode), uiState.value.selectedDeviceId)
                // Keeps the loaded count, with PAGE_SIZE as the floor. Example: 120 shown, 3
                // deleted out of 200 matching gives 120 items and canLoadMore = true. Unlike
                // removeMediaPaths, this path always leaves edit mode.
                val restoredItems = sourceList.take(uiState.value.items.size.coerceAtLeast(PAGE_SIZE))
                setState {
                    it.copy(
                        isRefreshing = false,
                        isLoadingMore = false,
                        canLoadMore = sourceList.size > restoredItems.size,
                        isEditMode = false,
                        selectedCount = 0,
                        items = applySelectionState(items = restoredItems, isEditMode = false)
                    )
                }
                emitEvent(UiEvent.Toast(UiText.Resource(R.string.media_delete_success)))
            }
        }
    }

    /**
     * 删除单个媒体文件。
     * 成功后仅局部移除命中该 path 的列表项。
     */
    fun deletePhoto(item: PhotoItemUi) {
        // Works without the selection: on success it calls removeMediaPaths without leaving edit
        // mode, and on error it only shows a toast.
        launchCatching {
            when (val result = repository.deleteLocalMedia(item.path)) {
                is AppResult.Success -> {
                    localMediaRefreshInvalidationStore?.markDirty(
                        deviceId = uiState.value.selectedDeviceId,
                        reason = PageRefreshReason.MutationSucceeded
                    )
                    removeMediaPaths(listOf(item.path))
                    emitEvent(UiEvent.Toast(UiText.Resource(R.string.media_delete_success)))
                }

                is AppResult.Error -> {
                    emitEvent(UiEvent.Toast(result.message))
                }
            }
        }
    }

    // Public entry point that removes paths from memory without a rescan and keeps edit mode if it
    // is active.
    fun removeMediaPaths(paths: Collection<String>) {
        removeMediaPaths(paths, exitEditMode = false)
    }

    /**
     * 按路径局部移除媒体，并保留当前已加载的条数。
     */
    private fun removeMediaPaths(paths: Collection<String>, exitEditMode: Boolean) {
        // Paths are trimmed, blanks are dropped and duplicates removed; if nothing is left, the
        // call does nothing.
        val normalizedTargets = paths.mapNotNull { it.trim().takeIf(String::isNotBlank) }.toSet()
        if (normalizedTargets.isEmpty()) {
            return
        }
        val current = uiState.value
        val restoreSize = current.items.size
        // The page leaves edit mode only when it is in edit mode and the caller asked to exit.
        val shouldExitEditMode = current.isEditMode && exitEditMode
        allPhotos = allPhotos.filterNot { it.path in normalizedTargets }
        allVideos = allVideos.filterNot { it.path in normalizedTargets }
        // Removed paths also leave the selection, so selectedCount counts only items that still
        // exist.
        selectedPaths.removeAll(normalizedTargets)
        val sourceList = filterMedia(sourceList(current.mode), current.selectedDeviceId)
        // Same sizing as in deleteSelected: the previous item count, at least PAGE_SIZE, so an
        // in-progress scroll position is not cut short.
        val restoredItems = sourceList.take(restoreSize.coerceAtLeast(PAGE_SIZE))
        val selectedCount = if (current.isEditMode && !shouldExitEditMode) selectedPaths.size else 0
        setState {
            it.copy(
                isRefreshing = false,
                isLoadingMore = false,
                canLoadMore = sourceList.size > restoredItems.size,
                isEditMode = current.isEditMode && !shouldExitEditMode,
                selectedCount = selectedCount,
                items = applySelectionState(
                    items = restoredItems,
                    isEditMode = current.isEditMode && !shouldExitEditMode
                )
            )
        }
    }

    // A plain reload keeps the loaded item count because isRefresh is false. The full loading
    // indicator appears only when nothing is shown yet.
    fun reload() {
        viewModelScope.launchSingleFlightCatching(
            action = refreshAction,
            onError = ::onUnhandledException
        ) {
            val isInitialLoad = uiState.value.items.isEmpty()
            performReloadAll(showLoading = isInitialLoad)
        }
    }

    /**
     * 尚无设备时只给出提示，仍继续扫描本地媒体。
     */
    fun refresh() {
        // With no devices a hint toast is shown, but the local scan still runs.
        if (uiState.value.deviceOptions.isEmpty()) {
            emitEvent(
                UiEvent.Toast(
                    UiText.Resource(R.string.global_no_device_go_video_page)
                )
            )
        }
        viewModelScope.launchSingleFlightCatching(
            action = refreshAction,
            onError = ::onUnhandledException
        ) {
            performReloadAll(showLoading = false, isRefresh = true)
        }
    }

    /**
     * 全量重新构建当前页状态。
     *
     * 这里会同时刷新三件事：
     * 1. 设备选项（筛选器数据来源）；
     * 2. 图片和视频两份原始列表；
     * 3. 当前激活分页列表的可见结果。
     */
    private fun reloadAll(
        showLoading: Boolean,
        isRefresh: Boolean = false,
        forcedDeviceId: String? = null,
        forcedMode: AlbumMode? = null
    ) {
        // Goes through launchCatching instead of refreshAction, so it can overlap a refresh;
        // loadToken decides which result is applied.
        launchCatching {
            performReloadAll(
                showLoading = showLoading,
                isRefresh = isRefresh,
                forcedDeviceId = forcedDeviceId,
                forcedMode = forcedMode
            )
        }
    }

    /**
     * 全量重载实现。
     * 该方法不自行捕获异常，由调用方的 launch 包装统一处理失败。
     */
    private suspend fun performReloadAll(
        showLoading: Boolean,
        isRefresh: Boolean = false,
        forcedDeviceId: String? = null,
        forcedMode: AlbumMode? = null
    ) {
        // Claims the newest token before any suspension point.
        val operationToken = ++loadToken
        // 每次发起全量重载都记录一次尝试时间，请求失败时同样保留。
        autoRefreshGate.markAttempt()
        val currentItemCount = uiState.value.items.size
        // Only a plain reload keeps the previously loaded count. Refreshes and forced mode or
        // device opens restart at the first page.
        val preserveLoadedCount = !isRefresh && forcedDeviceId == null && forcedMode == null
        // A failed device load yields an empty list, not an error.
        val deviceOptions = loadDeviceOptions()
        val normalizedForcedDeviceId = forcedDeviceId?.trim()?.takeIf { it.isNotBlank() }
        val requestedDeviceId = normalizedForcedDeviceId ?: uiState.value.selectedDeviceId
        // First stale check, after the device load has suspended.
        if (operationToken != loadToken) {
            return
        }
        val requestedMode = forcedMode ?: uiState.value.mode
        // The selection is dropped here; the state update below turns edit mode off to match.
        selectedPaths.clear()

        // A refresh shows only the pull-to-refresh indicator, showLoading shows the full loading
        // state, and otherwise only the error is cleared.
        if (isRefresh) {
            setState {
                it.copy(
                    isRefreshing = true,
                    isError = false,
                    errorMessage = null
                )
            }
        } else if (showLoading) {
            setState {
                it.copy(
                    isLoading = true,
                    isRefreshing = false,
                    isError = false,
                    errorMessage = null
                )
            }
        } else {
            setState {
                it.copy(
                    isRefreshing = false,
                    isError = false,
                    errorMessage = null
                )
            }
        }

        // Photos and videos are scanned one after the other, by refresh or load depending on
        // isRefresh.
        val photoResult = if (isRefresh) {
            repository.refreshLocalPhotos()
        } else {
            repository.loadLocalPhotos()
        }
        val videoResult = if (isRefresh) {
            repository.refreshLocalVideos()
        } else {
            repository.loadLocalVideos()
        }
        // A failed scan becomes an empty list here. That empty list is still stored into allPhotos
        // or allVideos below, unless the active mode's old items stay shown.
        val photoFiles = (photoResult as? AppResult.Success)?.data.orEmpty()
        val videoFiles = (videoResult as? AppResult.Success)?.data.orEmpty()
        // Candidates are the repository ids plus ids read directly from file names, with
        // duplicates removed.
        val candidateDeviceIds = (deviceOptions.map(PhotoDeviceOption::deviceId) + buildStrongDeviceIdSeeds(photoFiles, videoFiles))
            .distinct()

        // Photos are always tagged LocalRecording, while videos get their source from the
        // file-name patterns.
        val allLocalItems = photoFiles
            .map {
                PhotoItemUi(
                    path = it.path,
                    name = it.name,
                    deviceId = resolveDeviceIdFromFileName(
                        fileName = it.name,
                        candidateDeviceIds = candidateDeviceIds
                    ),
                    lastModified = it.lastModified,
                    source = PhotoMediaSource.LocalRecording
                )
            }
            .sortedByDescending { it.lastModified }
        val allLocalVideos = videoFiles
            .map {
                PhotoItemUi(
                    path = it.path,
                    name = it.name,
                    deviceId = resolveDeviceIdFromFileName(
                        fileName = it.name,
                        candidateDeviceIds = candidateDeviceIds
                    ),
                    lastModified = it.lastModified,
                    source = resolveVideoSource(it.name)
                )
            }
            .sortedByDescending { it.lastModified }
        // Second stale check, after both scans; a stale run stops before it touches allPhotos or
        // allVideos.
        if (operationToken != loadToken) {
            return
        }
        // The old lists are kept so a failed scan of the active mode can roll back.
        val previousPhotos = allPhotos
        val previousVideos = allVideos
        allPhotos = allLocalItems
        allVideos = allLocalVideos
        // Device options are merged from both new lists, whichever mode is active.
        val mergedDeviceOptions = mergeDeviceOptions(
            repositoryOptions = deviceOptions,
            localItems = allLocalItems + allLocalVideos
        )

        // 只有在该设备在新设备目录中已不存在时，才清空筛选。
        val sanitizedDeviceId = requestedDeviceId?.takeIf { requested ->
            mergedDeviceOptions.any { it.deviceId == requested }
        }
        // Mode, device and options are applied before the page result, so a forced switch takes
        // effect even if the scan fails.
        setState {
            it.copy(
                mode = requestedMode,
                selectedDeviceId = sanitizedDeviceId,
                selectedDeviceLabel = buildSelectedDeviceLabel(sanitizedDeviceId, mergedDeviceOptions),
                deviceOptions = mergedDeviceOptions,
                isError = false,
                errorMessage = null,
                isEditMode = false,
                selectedCount = 0
            )
        }

        // Only the active mode's scan decides success or error; a failure in the other mode does
        // not show up here.
        val (scanResult, allItems) = when (requestedMode) {
            AlbumMode.Photo -> photoResult to allLocalItems
            AlbumMode.Video -> videoResult to allLocalVideos
        }
        when (scanResult) {
            is AppResult.Success -> {
                autoRefreshGate.markSuccess()
                val filtered = filterMedia(allItems, sanitizedDeviceId)
                // Example: a plain reload with 150 shown takes 150 items; a refresh takes 60.
                val targetSize = if (preserveLoadedCount) {
                    currentItemCount.coerceAtLeast(PAGE_SIZE)
                } else {
                    PAGE_SIZE
                }
                val items = filtered.take(targetSize)
                setState {
                    it.copy(
                        isLoading = false,
                        isRefreshing = false,
                        isLoadingMore = false,
                        canLoadMore = filtered.size > items.size,
                        isError = false,
                        errorMessage = null,
                        items = applySelectionState(items = items, isEditMode = false)
                    )
                }
            }

            is AppResult.Error -> {
                // The items here are still the old snapshot, which stays visible along with its
                // restored source list; only a toast reports the failure.
                if (uiState.value.items.isNotEmpty() && !showLoading) {
                    when (requestedMode) {
                        AlbumMode.Photo -> allPhotos = previousPhotos
                        AlbumMode.Video -> allVideos = previousVideos
                    }
                    setState { it.copy(isLoading = false, isRefreshing = false, isLoadingMore = false) }
                    emitEvent(UiEvent.Toast(scanResult.message))
                } else {
                    // With nothing shown, or when showLoading is set, the error page is shown
                    // instead.
                    setState {
                        it.copy(
                            isLoading = false,
                            isRefreshing = false,
                            isLoadingMore = false,
                            isError = true,
                            errorMessage = scanResult.message
                        )
                    }
                    emitEvent(UiEvent.Toast(scanResult.message))
                }
            }
        }
    }

    private fun sourceList(mode: AlbumMode): List<PhotoItemUi> {
        return when (mode) {
            AlbumMode.Photo -> allPhotos
            AlbumMode.Video -> allVideos
        }
    }

    // Each device becomes an option from its id and alias.
    private suspend fun loadDeviceOptions(): List<PhotoDeviceOption> {
        return when (val devicesResult = deviceRepository.loadDevices()) {
            is AppResult.Success -> devicesResult.data.map { PhotoDeviceOption(deviceId = it.deviceId, alias = it.alias) }
            is AppResult.Error -> emptyList()
        }
    }

    /**
     * 按设备 id 过滤全量列表。
     * 这里直接基于内存中的原始列表过滤，而不是再去扫一次目录。
     */
    private fun filterMedia(items: List<PhotoItemUi>, deviceId: String?): List<PhotoItemUi> {
        // A null or blank id means no filtering. Otherwise the match is exact, so items with a
        // null deviceId are excluded.
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) {
            return items
        }
        return items.filter { it.deviceId == normalizedDeviceId }
    }

    /**
     * 只从“能明确解释成设备录像命名规则”的文件里提取强设备 id。
     */
    private fun buildStrongDeviceIdSeeds(
        photoFiles: List<LocalMediaFile>,
        videoFiles: List<LocalMediaFile>
    ): Set<String> {
        // Only names that match the strict naming rules add a seed id.
        return (photoFiles + videoFiles)
            .mapNotNull { extractStrongDeviceIdFromFileName(it.name) }
            .toSet()
    }

    /**
     * 将本地媒体文件名映射回设备 id。
     *
     * 依次尝试两类前缀：
     * 1. 标准/带类型的录像命名；
     * 2. 候选设备 id 列表中的设备 id 前缀。
     */
    private fun resolveDeviceIdFromFileName(
        fileName: String,
        candidateDeviceIds: Collection<String>
    ): String? {
        // The strict naming rules take priority over prefix matching against candidate ids.
        extractStrongDeviceIdFromFileName(fileName)?.let { return it }
        val normalizedFileName = fileName.trim()
        if (normalizedFileName.isBlank()) {
            return null
        }
        // Example: with candidates "cam" and "cam-2", the name "cam-2-x.jpg" is tested against
        // "cam-2-" first and resolves to "cam-2". A name with no "<id>-" prefix resolves to null.
        return candidateDeviceIds
            .mapNotNull { deviceId ->
                deviceId.trim().takeIf(String::isNotBlank)
            }
            .distinct()
            .sortedByDescending(String::length)
            // 先匹配较长的 id，防止较短 id 误吞较长 id 的命名前缀。
            .firstOrNull { deviceId -> normalizedFileName.startsWith("$deviceId-") }
    }

    private fun extractStrongDeviceIdFromFileName(fileName: String): String? {
        val normalizedFileName = fileName.trim()
        if (normalizedFileName.isBlank()) {
            return null
        }
        // Only the last extension is removed; a name without a dot is kept whole.
        val stripped = normalizedFileName.substringBeforeLast('.', normalizedFileName)
        val markerCandidates = listOf(
            "-cloud-record-",
            "-record-",
            "-cloud-"
        )
        // The order of the markers matters. For "cam1-cloud-record-123.mp4", "-cloud-record-"
        // matches at index 4 and gives "cam1"; testing "-record-" first would have given
        // "cam1-cloud".
        markerCandidates.firstOrNull { marker ->
            stripped.contains(marker, ignoreCase = true)
        }?.let { marker ->
            val markerIndex = stripped.indexOf(marker, ignoreCase = true)
            // A marker at index 0 leaves no id to the left of it, so the name falls through to the
            // timestamp rule.
            if (markerIndex > 0) {
                // 命中带类型片段时按 marker 左侧整段取 id，设备 id 自身带 `-` 时也不会被截断。
                return stripped.substring(0, markerIndex).trim().takeIf { it.isNotBlank() }
            }
        }
        // 其余情况只认 `<deviceId>-<至少 10 位数字时间戳>` 的命名。
        val lastDashIndex = stripped.lastIndexOf('-')
        // A name with no dash, or with a dash only at position 0, cannot hold an id.
        if (lastDashIndex <= 0) {
            return null
        }
        val timestampPart = stripped.substring(lastDashIndex + 1)
        // Example: "cam1-1234567890" gives "cam1", while "cam1-123" gives null. An empty tail
        // passes `all` but fails the length test.
        if (timestampPart.all(Char::isDigit) && timestampPart.length >= 10) {
            return stripped.substring(0, lastDashIndex).trim().takeIf { it.isNotBlank() }
        }
        return null
    }

    /**
     * 根据命名规则区分云端下载、本地录像与 SD 卡下载视频。
     */
    private fun resolveVideoSource(fileName: String): PhotoMediaSource {
        // A blank name is treated as an SD-card download.
        val normalized = fileName.trim()
        if (normalized.isBlank()) {
            return PhotoMediaSource.SdDownload
        }
        // Matches "<id without dash>-cloud-<digits>.<ext>", such as "cam1-cloud-123.mp4"; an id
        // that contains a dash never matches either pattern and falls to SdDownload.
        val isCloud = Regex("""^[^-]+-cloud-\d+\.[^.]+$""", RegexOption.IGNORE_CASE)
            .matches(normalized)
        if (isCloud) {
            return PhotoMediaSource.CloudDownload
        }
        // "cam1-cloud-record-123.mp4" fails the cloud pattern but matches here, so it is a
        // LocalRecording.
        val isLocalRecord = Regex("""^[^-]+-(cloud-)?record-\d+\.[^.]+$""", RegexOption.IGNORE_CASE)
            .matches(normalized)
        return if (isLocalRecord) {
            PhotoMediaSource.LocalRecording
        } else {
            PhotoMediaSource.SdDownload
        }
    }

    /**
     * 当前筛选器按钮展示用的设备标题。
     */
    private fun buildSelectedDeviceLabel(deviceId: String?, options: List<PhotoDeviceOption>): UiText {
        // With no device selected, the label is empty dynamic text.
        val normalizedDeviceId = deviceId?.trim().orEmpty()
        if (normalizedDeviceId.isBlank()) {
            return UiText.Dynamic("")
        }
        // The alias is empty when the id is not among the options; formatDeviceDisplayName
        // receives it as is.
        val storedAlias = options.firstOrNull { it.deviceId == normalizedDeviceId }?.alias.orEmpty()
        return UiText.Dynamic(formatDeviceDisplayName(storedAlias, normalizedDeviceId))
    }

    /**
     * 设备目录主要来自 DeviceRepository，但“图集”页中的录像文件不保证每次都能
     * 在该目录里找到完全匹配的设备 id。这里保留目录主数据的展示顺序，
     * 再把本地媒体中出现过的 id 补进筛选器，避免已下载录像在头部筛选中“无入口”。
     */
    private fun mergeDeviceOptions(
        repositoryOptions: List<PhotoDeviceOption>,
        localItems: List<PhotoItemUi>
    ): List<PhotoDeviceOption> {
        // With no local media, the repository list is returned unchanged.
        if (localItems.isEmpty()) {
            return repositoryOptions
        }
        // A linked map keeps repository order. A repeated repository id overwrites its entry but
        // keeps its first position.
        val mergedOptions = linkedMapOf<String, PhotoDeviceOption>()
        repositoryOptions.forEach { option ->
            mergedOptions[option.deviceId] = option
        }
        // Local-only ids are added in first-seen order: photos first, then videos, each newest
        // first.
        localItems
            .mapNotNull { item ->
                item.deviceId?.trim()?.takeIf(String::isNotBlank)
            }
            .distinct()
            .forEach { deviceId ->
                if (!mergedOptions.containsKey(deviceId)) {
                    // Local-only entries use the id as their alias and are flagged, so the filter
                    // still has an entry for them.
                    mergedOptions[deviceId] = PhotoDeviceOption(
                        deviceId = deviceId,
                        alias = deviceId,
                        fromLocalMediaOnly = true
                    )
                }
            }
        return mergedOptions.values.toList()
    }

    private fun toggleSelection(item: PhotoItemUi) {
        // `add` returns false when the path is already present, and that case becomes a removal.
        if (!selectedPaths.add(item.path)) {
            selectedPaths.remove(item.path)
        }
        setState {
            it.copy(
                selectedCount = selectedPaths.size,
                items = applySelectionState(items = it.items, isEditMode = true)
            )
        }
    }

    /**
     * 退出编辑模式，并清空当前多选结果。
     */
    fun exitEditMode() {
        // Does nothing outside edit mode.
        if (!uiState.value.isEditMode) {
            return
        }
        selectedPaths.clear()
        setState {
            it.copy(
                isEditMode = false,
                selectedCount = 0,
                items = applySelectionState(items = it.items, isEditMode = false)
            )
        }
    }

    /**
     * 根据当前是否处于编辑态，统一刷新分页列表里的选中样式与可点击语义。
     */
    private fun applySelectionState(items: List<PhotoItemUi>, isEditMode: Boolean): List<PhotoItemUi> {
        // Rebuilds every item, so each flag follows selectedPaths; outside edit mode nothing is
        // marked selected.
        return items.map { item ->
            item.copy(
                showSelection = isEditMode,
                selected = isEditMode && selectedPaths.contains(item.path)
            )
        }
    }

    companion object {
        /**
         * Page size for all in-memory paging, and the minimum count restored after deletions and
         * reloads.
         */
        private const val PAGE_SIZE = 60
        /**
         * 10 × 60 × 1000 = 600000 ms.
         */
        private const val AUTO_REFRESH_STALE_WINDOW_MS = 10 * 60 * 1000L
    }

    // Passes the same dependencies through; create returns a PhotosViewModel whatever modelClass
    // is requested.
    class Factory(
        private val repository: MediaRepository,
        private val deviceRepository: DeviceRepository,
        private val localMediaRefreshInvalidationStore: RefreshInvalidationStore? = null,
        private val nowProvider: () -> Long = { System.currentTimeMillis() }
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return PhotosViewModel(
                repository = repository,
                deviceRepository = deviceRepository,
                localMediaRefreshInvalidationStore = localMediaRefreshInvalidationStore,
                nowProvider = nowProvider
            ) as T
        }
    }
}
