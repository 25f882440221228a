/*
 * Pairs the message shown for a failed preview with an optional inferred device status.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.DeviceStatus

internal data class LivePreviewUiError(
    val message: UiText,
    val observedStatus: DeviceStatus? = null,
)
