/*
 * Sealed type, so a when over a slot record must handle all three cases.
 */
package com.pelvivio.look_cam.ui.device.multi

/** 槽位持久化语义：未设置、显式置空或绑定设备。 */
sealed class MultiPreviewSlotRecord {
    data object Unset : MultiPreviewSlotRecord()

    data object ExplicitEmpty : MultiPreviewSlotRecord()

    data class Bound(val deviceId: String) : MultiPreviewSlotRecord()
}
