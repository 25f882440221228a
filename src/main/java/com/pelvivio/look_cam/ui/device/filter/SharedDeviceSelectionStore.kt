package com.pelvivio.look_cam.ui.device.filter

import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * 共享设备筛选存储接口：通过 selectionFlow 提供当前设备选中状态
 */
interface SharedDeviceSelectionStore {
    val selectionFlow: StateFlow<SharedDeviceSelection>
    fun currentSelection(): SharedDeviceSelection
    /**
     * Implementations emit the new value through selectionFlow.
     */
    fun setSelection(selection: SharedDeviceSelection, source: SharedSelectionSource)

    /** One request per setSelection, with the source it was set from. */
    val refreshRequests: SharedFlow<SharedSelectionRefreshRequest>
}

data class SharedSelectionRefreshRequest(val selection: SharedDeviceSelection, val source: SharedSelectionSource)
