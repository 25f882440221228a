/*
 * Runs one LAN search and feeds every emitted result into a LanSearchCollector until the search
 * flow completes. The caller's mutable holders and known-id set are passed through as the same
 * objects, so the collector's updates to them are visible after this returns.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.Device
import kotlin.jvm.internal.Ref

// Collects LAN search results and hands each batch to the import collector.
internal suspend fun DeviceViewModel.collectLanImportJob(
    emittedVisibleItems: Ref.BooleanRef,
    knownIds: MutableSet<String>,
    addedCount: Ref.IntRef,
    existingDevices: List<Device>,
    importedDevices: List<Device>,
) {
    // collect suspends this coroutine until the search flow finishes or the caller's scope is
    // cancelled.
    lanSearchRepository.search()
        .collect(
            LanSearchCollector(
                emittedVisibleItems = emittedVisibleItems,
                knownIds = knownIds,
                viewModel = this,
                addedCount = addedCount,
                existingDevices = existingDevices,
                importedDevices = importedDevices,
            ),
        )
}
