/*
 * Saves the chosen live stream option for a virtual device through the repository, sending the
 * option's stream and a high-quality flag.
 */
package com.pelvivio.look_cam.ui.device.live

import com.pelvivio.look_cam.base.mvvm.UiEvent
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.ppcs.media.live.LiveStreamOption

internal suspend fun LiveViewViewModel.persistQualitySelectionUpdate(
    option: LiveStreamOption,
    virtualDeviceId: String
) {
    // Level 1 is the high-quality stream
    val isHighQuality = option.level == 1
    // Success needs no UI change; an error surfaces its message as a toast event.
    when (val result = repository.updateDeviceStreamSettings(
        virtualDeviceId,
        isHighQuality,
        option.stream
    )) {
        is AppResult.Success -> Unit
        is AppResult.Error -> emitEvent(UiEvent.Toast(result.message))
    }
}
