/*
 * Holds the immutable state drawn by the multi-device preview screen: loading and error flags,
 * four empty slots by default, the device options, and which slot is running a select-then-connect
 * or reconnect action. The derived flags below read only the two nullable in-flight indices.
 */
package com.pelvivio.look_cam.ui.device.multi

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

data class MultiPreviewUiState(
    val title: UiText = UiText.Resource(R.string.multi_preview_title),
    val isLoading: Boolean = true,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val selectedIndex: Int = 0,
    /** 正在执行「选择设备→连接」的槽位下标 */
    val slotSelectionInFlightIndex: Int? = null,
    /** 正在执行重连的槽位下标 */
    val slotReconnectInFlightIndex: Int? = null,
    val slots: List<MultiPreviewSlotUi> = List(4) { MultiPreviewSlotUi() },
    val deviceOptions: List<MultiPreviewDeviceOptionUi> = emptyList()
) {
    val isSelectingSlotDevice: Boolean
        get() = slotSelectionInFlightIndex != null

    val isReconnectingSlotDevice: Boolean
        get() = slotReconnectInFlightIndex != null

    // True while either slot action is in flight, so setting either index back to null is what
    // ends it; for example, a reconnect index of 2 with no selection still gives true.
    val isSlotActionRunning: Boolean
        get() = isSelectingSlotDevice || isReconnectingSlotDevice
}
