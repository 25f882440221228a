/*
 * Collects lists of discovered device IDs and hands each non-empty list to importDiscoveredIds,
 * together with the known IDs, the device lists and the shared added-count holder.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.Device

import kotlinx.coroutines.flow.FlowCollector
import kotlin.jvm.internal.Ref

private class LanImportCollector(
    private val emittedVisibleItems: Ref.BooleanRef,
    private val knownIds: Set<String>,
    private val model: DeviceViewModel,
    private val addedCount: Ref.IntRef,
    private val existingDevices: List<Device>,
    private val importedDevices: List<Device>
) : FlowCollector<List<String>> {
    override suspend fun emit(value: List<String>) {
        // An empty list leaves the visible-items flag unset.
        if (value.isEmpty()) return
        emittedVisibleItems.element = true
        importDiscoveredIds(knownIds, model, addedCount, existingDevices, importedDevices, value)
    }
}
