/*
 * Reads and writes the whole list of slot records at once.
 */
package com.pelvivio.look_cam.ui.device.multi

interface MultiPreviewSlotStore {
    fun readSlots(): List<MultiPreviewSlotRecord>

    fun writeSlots(slots: List<MultiPreviewSlotRecord>)
}
