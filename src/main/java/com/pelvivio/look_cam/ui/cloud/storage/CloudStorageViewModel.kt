/*
 * Picks the device id for the first cloud storage query from the shared device filter, and decides
 * whether an automatically chosen device must be written back to that filter; also decides whether
 * the cloud OBS region is saved before buying.
 */
package com.pelvivio.look_cam.ui.cloud.storage

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

/**
 * 进入「云存储 Scaffold」首轮查询用 deviceId：选中具体设备时直接使用；
 * 选「全部」时取 lastOperate（须在列表中或列表为空），否则取列表首台，并写回共享筛选。
 */
internal fun resolveCloudStorageSharedSelection(
    selection: SharedDeviceSelection,
    deviceOptions: List<CloudStorageDeviceOption>,
    lastOperateDeviceId: String?,
): CloudStorageSharedSelectionResolution {
    return when (selection) {
        is SharedDeviceSelection.Device -> {
            // A blank or whitespace-only id becomes null, so no query device is set and nothing is
            // written back.
            val id = selection.deviceId.trim().ifBlank { null }
            CloudStorageSharedSelectionResolution(
                effectiveDeviceId = id,
                writeBackSelection = null,
                writeBackSource = null,
            )
        }
        SharedDeviceSelection.All -> {
            // lastOperate is kept only when non-blank after trimming and present in the options,
            // while an empty list accepts it unchecked; e.g. options [A, B] with last C falls
            // through to A.
            val lastOk = lastOperateDeviceId
                ?.trim()
                ?.ifBlank { null }
                ?.takeIf { id ->
                    deviceOptions.isEmpty() || deviceOptions.any { it.deviceId == id }
                }
            val effective = lastOk
                ?: deviceOptions.firstOrNull()?.deviceId
            // Reached when lastOperate is unusable and the list is empty or its first id is blank.
            if (effective.isNullOrBlank()) {
                CloudStorageSharedSelectionResolution(
                    effectiveDeviceId = null,
                    writeBackSelection = null,
                    writeBackSource = null,
                )
            } else {
                // The picked id is written back as a concrete Device selection tagged
                // VideosAutoResolve.
                CloudStorageSharedSelectionResolution(
                    effectiveDeviceId = effective,
                    writeBackSelection = SharedDeviceSelection.Device(effective),
                    writeBackSource = SharedSelectionSource.VideosAutoResolve,
                )
            }
        }
    }
}

/** 显示云引导且无购买拦截信息时，购买前自动保存云 OBS 区域。 */
internal fun shouldAutoSaveCloudObsRegionBeforeBuy(state: CloudStorageUiState): Boolean =
    state.showCloudGuide && state.cloudBuyBlockMessage == null
