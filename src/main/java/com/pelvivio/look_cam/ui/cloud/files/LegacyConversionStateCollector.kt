/*
 * Applies each legacy conversion-state map to the view model. It stores the map and, when a device
 * id is present, reloads that device's legacy items and their remote matches. It then rebuilds the
 * item list and the selection count in one state update.
 */
package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepository
import kotlinx.coroutines.flow.FlowCollector

/**
 * 旧版云存储转换状态变化时，重新加载旧版条目并重建列表。
 */
internal class LegacyConversionStateCollector(
    private val viewModel: CloudFilesViewModel,
    private val repository: LegacyCloudDownloadRepository,
) : FlowCollector<Map<String, LegacyCloudConversionState>> {
    override suspend fun emit(map: Map<String, LegacyCloudConversionState>) {
        viewModel.legacyConversionStates = map
        val deviceId = viewModel.deviceId.trim()
        // A blank or whitespace-only id skips the reload and keeps the previous legacy items, but
        // the list is still rebuilt below.
        if (deviceId.isNotBlank()) {
            viewModel.legacyItems = repository.listForDevice(deviceId)
            viewModel.remoteLegacyItemsByIdentity = viewModel.resolveRemoteLegacyItems(
                remoteItems = viewModel.remoteItems,
                legacyItems = viewModel.legacyItems,
                repository = repository,
            )
        }
        // Items and selectedCount are derived together from the same current snapshot.
        viewModel.setState { current ->
            val rebuilt = viewModel.rebuildItemsForState(current)
            current.copy(
                items = rebuilt,
                selectedCount = viewModel.reconcileSelection(rebuilt, current.isEditMode),
            )
        }
    }
}
