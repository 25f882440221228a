package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText

/**
 * 设备首页 UI 状态。
 */
data class DeviceUiState(
    val title: UiText = UiText.Resource(R.string.device_home_title),
    val isLoading: Boolean = true,
    val isRefreshing: Boolean = false,
    val isScanning: Boolean = false,
    val isImporting: Boolean = false,
    val isError: Boolean = false,
    val errorMessage: UiText? = null,
    val devices: List<DeviceRowUi> = emptyList(),
    val previewEntryInFlightDeviceId: String? = null
) {
    /**
     * 列表正在加载、刷新，或已有设备正在进入预览时，不允许继续点击“开始预览”。
     */
    val isPreviewEntryBlocked: Boolean
        get() = isLoading || isRefreshing || !previewEntryInFlightDeviceId.isNullOrBlank()
}
