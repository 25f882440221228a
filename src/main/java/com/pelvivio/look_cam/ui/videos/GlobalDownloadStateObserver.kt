/*
 * Keeps the view model's per-path SD download task map in step with the download center. Each
 * repository emission rebuilds the map for the selected device, or empties it when no device is
 * selected, then redraws the download presentation.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.lifecycle.viewModelScope
import com.pelvivio.look_cam.ui.download.DownloadCenterRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

internal fun SdVideoViewModel.observeGlobalDownloadState(
    repository: DownloadCenterRepository
) {
    viewModelScope.launch {
        repository.uiState.collectLatest {
            val deviceId = uiState.value.selectedDeviceId?.trim().orEmpty()
            if (deviceId.isBlank()) {
                sdDownloadTasksByRemotePath = emptyMap()
                refreshDownloadPresentation()
                return@collectLatest
            }
            sdDownloadTasksByRemotePath = repository.sdTaskMap(deviceId)
            refreshDownloadPresentation()
        }
    }
}
