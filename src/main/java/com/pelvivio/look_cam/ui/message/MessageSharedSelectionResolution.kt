/*
 * Result of resolving a shared device selection: the device to show, plus an optional selection
 * and source to write back.
 */
package com.pelvivio.look_cam.ui.message

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

data class MessageSharedSelectionResolution(
    val effectiveDeviceId: String?,
    val writeBackSelection: SharedDeviceSelection?,
    val writeBackSource: SharedSelectionSource?,
)
