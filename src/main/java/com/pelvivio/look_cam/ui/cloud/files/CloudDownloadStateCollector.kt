/*
 * Reacts to each download-center state emission by re-reading this device's cloud task map and
 * handing it to the view model, by a route chosen by local mode.
 */
package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.ui.download.DownloadCenterUiState
import kotlinx.coroutines.flow.FlowCollector

/**
 * 下载中心状态变化时，刷新云端下载任务映射。
 */
internal class CloudDownloadStateCollector(private val viewModel: CloudFilesViewModel) :
    FlowCollector<DownloadCenterUiState> {
    override suspend fun emit(state: DownloadCenterUiState) {
        val map = viewModel.downloadCenterRepository.cloudTaskMap(viewModel.deviceId)
        if (viewModel.isLocalMode) {
            viewModel.refreshLocalItemsAfterCloudDownload(map)
        } else {
            // The map is assigned before refreshRemoteState runs, so anything that refresh reads
            // from this field is already current.
            viewModel.cloudDownloadTasksByFileId = map
            viewModel.refreshRemoteState()
        }
    }
}
