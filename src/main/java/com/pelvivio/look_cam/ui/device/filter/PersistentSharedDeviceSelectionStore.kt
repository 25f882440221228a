/*
 * Keeps one device filter shared across screens, backed by three preference fields. The starting
 * value is rebuilt from prefs during construction. setSelection writes prefs first, then updates
 * the state flow, then posts a refresh request with its source, so a collector of refreshRequests
 * already finds the new value in selectionFlow. The cleaner methods null out matching prefs and
 * re-derive or reset the selection without posting a refresh request.
 */
package com.pelvivio.look_cam.ui.device.filter

import com.pelvivio.look_cam.datasource.media.DeviceSelectionCleaner
import com.pelvivio.look_cam.datasource.media.MediaOperatePrefs
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 持久化共享设备筛选存储
 *
 * - 构造时从 [prefs] 同步恢复初始值
 * - 唯一写入点 [setSelection]，内部持久化 + 发射新值
 * - [clearDeletedDeviceReferences] / [clearAllDeviceReferences] 实现 [DeviceSelectionCleaner]，供删除设备后清理
 */
class PersistentSharedDeviceSelectionStore(
    private val prefs: MediaOperatePrefs,
) : SharedDeviceSelectionStore, DeviceSelectionCleaner {

    companion object {
        /**
         * Written to sharedFilterDeviceId to record an explicit All choice, so a restore returns
         * All instead of falling back to the last operated devices.
         */
        const val ALL_SELECTION_SENTINEL = "__ALL__"
    }

    private val _selectionFlow = MutableStateFlow<SharedDeviceSelection>(restoreSelection())
    override val selectionFlow: StateFlow<SharedDeviceSelection> = _selectionFlow.asStateFlow()

    override fun currentSelection(): SharedDeviceSelection = _selectionFlow.value

    override fun setSelection(selection: SharedDeviceSelection, source: SharedSelectionSource) {
        persistSelection(selection)
        _selectionFlow.value = selection
        // tryEmit never suspends; a request is dropped when subscribers lag by more than the 8
        // extra buffer slots, and it is not kept when nobody is collecting.
        _refreshRequests.tryEmit(SharedSelectionRefreshRequest(selection, source))
    }

    private val _refreshRequests = MutableSharedFlow<SharedSelectionRefreshRequest>(extraBufferCapacity = 8)
    override val refreshRequests: SharedFlow<SharedSelectionRefreshRequest> = _refreshRequests.asSharedFlow()

    override fun clearDeletedDeviceReferences(deviceId: String) {
        val trimmed = deviceId.trim()
        if (trimmed.isBlank()) return

        // Only fields holding exactly this id are cleared; the sentinel and other ids stay.
        if (prefs.sharedFilterDeviceId == trimmed) {
            prefs.sharedFilterDeviceId = null
        }
        if (prefs.lastDevFileOperateDeviceId == trimmed) {
            prefs.lastDevFileOperateDeviceId = null
        }
        if (prefs.lastAlbumOperateDeviceId == trimmed) {
            prefs.lastAlbumOperateDeviceId = null
        }

        val current = _selectionFlow.value
        if (current is SharedDeviceSelection.Device && current.deviceId.trim() == trimmed) {
            // Re-derived from the prefs just cleared: if only the shared filter named the deleted
            // id and lastAlbumOperateDeviceId holds cam2, the result is Device(cam2); if all three
            // matched, it is All.
            _selectionFlow.value = restoreSelection()
        }
    }

    override fun clearAllDeviceReferences() {
        prefs.sharedFilterDeviceId = null
        prefs.lastDevFileOperateDeviceId = null
        prefs.lastAlbumOperateDeviceId = null
        // With all three prefs null, a later restore also yields All, even without the sentinel.
        _selectionFlow.value = SharedDeviceSelection.All
    }

    /**
     * 从 [prefs] 恢复初始值：哨兵值表示 All，否则依次取共享筛选、设备文件、相册最近操作的设备
     */
    private fun restoreSelection(): SharedDeviceSelection {
        val sharedFilter = prefs.sharedFilterDeviceId
        if (sharedFilter == ALL_SELECTION_SENTINEL) {
            return SharedDeviceSelection.All
        }
        // A null or blank shared filter falls through to the device-file id, then the album id;
        // for example null, cam1, cam2 restores Device(cam1).
        if (!sharedFilter.isNullOrBlank()) {
            return SharedDeviceSelection.Device(sharedFilter)
        }

        val lastDevFileOperateId = prefs.lastDevFileOperateDeviceId
        if (!lastDevFileOperateId.isNullOrBlank()) {
            return SharedDeviceSelection.Device(lastDevFileOperateId)
        }

        val lastAlbumOperateId = prefs.lastAlbumOperateDeviceId
        if (!lastAlbumOperateId.isNullOrBlank()) {
            return SharedDeviceSelection.Device(lastAlbumOperateId)
        }

        return SharedDeviceSelection.All
    }

    /**
     * 持久化选中状态到 [prefs]
     */
    private fun persistSelection(selection: SharedDeviceSelection) {
        when (selection) {
            is SharedDeviceSelection.All -> {
                prefs.sharedFilterDeviceId = ALL_SELECTION_SENTINEL
            }
            is SharedDeviceSelection.Device -> {
                // Trimmed so the trimmed comparisons in clearDeletedDeviceReferences match, and
                // all three fields agree whichever one a restore reads.
                val trimmed = selection.deviceId.trim()
                prefs.sharedFilterDeviceId = trimmed
                prefs.lastAlbumOperateDeviceId = trimmed
                prefs.lastDevFileOperateDeviceId = trimmed
            }
        }
    }
}
