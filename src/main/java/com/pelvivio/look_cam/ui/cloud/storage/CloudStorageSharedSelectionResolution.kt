package com.pelvivio.look_cam.ui.cloud.storage

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/** 进入云存储时解析出的首轮查询 deviceId 与可选写回。 */
data class CloudStorageSharedSelectionResolution(
    val effectiveDeviceId: String?,
    /** 非 null 表示应写回共享设备筛选。 */
    val writeBackSelection: SharedDeviceSelection?,
    val writeBackSource: SharedSelectionSource?,
)
