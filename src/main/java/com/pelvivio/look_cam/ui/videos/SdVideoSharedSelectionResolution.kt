/*
 * Holds the device id to use, plus an optional selection and source to write back; every field
 * defaults to null.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection
import com.pelvivio.look_cam.ui.device.filter.SharedSelectionSource

data class SdVideoSharedSelectionResolution(
    val effectiveDeviceId: String? = null,
    val writeBackSelection: SharedDeviceSelection? = null,
    val writeBackSource: SharedSelectionSource? = null
)
