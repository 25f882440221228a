/*
 * Per-slot display values; both default to null when not given.
 */
package com.pelvivio.look_cam.ui.device.multi

data class MultiPreviewSlotUi(
    val deviceId: String? = null,
    val alias: String? = null,
)
