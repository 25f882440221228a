/*
 * Refreshes many devices' statuses concurrently, starting one task per device, while the semaphore
 * caps how many run at once. Each task carries the wave's generation number. The function returns
 * once every task finishes, and a failure in any task propagates out of the scope.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.toAccessValidationStatus

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

internal suspend fun DeviceViewModel.refreshEachDevice(
    devices: List<Device>,
    semaphore: Semaphore,
    generation: Long,
    forceRefresh: Boolean
) = coroutineScope {
    devices.map { device ->
        async(statusRefreshDispatcher) {
            semaphore.withPermit {
                ensureActive()
                // A task waiting for a permit does nothing if a newer refresh wave has started
                // meanwhile.
                if (generation != statusRefreshGeneration) {
                    return@withPermit
                }
                markDeviceRowRefreshing(device, generation)
                try {
                    val statusResult = loadStatusSnapshot(device, forceRefresh)
                    val snapshot = statusResult.snapshot
                    ensureActive()
                    updateDeviceRowIfCurrent(
                        deviceId = device.deviceId,
                        status = snapshot.toAccessValidationStatus(),
                        alias = device.alias,
                        thumbnailPath = device.thumbnailPath,
                        isFourGDevice = snapshot.isFourGDevice,
                        supportsTimeFlag = snapshot.supportsTimeFlag,
                        timeStatus = snapshot.timeStatus,
                        statusUpdatedAtMs = snapshot.statusUpdatedAtMs,
                        generation = generation
                    )
                } catch (throwable: Throwable) {
                    // On any failure, including cancellation, the row's refreshing phase is
                    // cleared for this generation before the exception is rethrown.
                    clearDeviceRowPhaseIfCurrent(device.deviceId, generation)
                    throw throwable
                }
            }
        }
    }.awaitAll()
}
