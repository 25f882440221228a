/*
 * Follows the live status of the selected device. Each new state value cancels the previous
 * subscription and subscribes for the trimmed device id, forwarding snapshots to
 * handleObservedStatusUpdate. A blank selection leaves no subscription running.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

internal fun SdVideoViewModel.observeSelectedObservedStatus() {
    viewModelScope.launch {
        uiState
            .map { it.selectedDeviceId?.trim()?.ifBlank { null } }
            .collectLatest { deviceId ->
                if (deviceId.isNullOrBlank()) {
                    return@collectLatest
                }
                deviceRepository.observeObservedStatus(deviceId).collectLatest { snapshot ->
                    handleObservedStatusUpdate(deviceId, snapshot)
                }
            }
    }
}
