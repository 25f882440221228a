/*
 * Detects a change of the device's timezone at startup and asks the cloud repository to re-sync
 * each locally stored device's OBS region. start launches one pass on the scope, and a
 * mutex-guarded running flag drops calls that overlap a pass already in progress. The first pass
 * only records the current timezone as a baseline. Later passes compare the stored timezone with
 * the current one and walk the distinct device ids, calling onAutoRegionChanged for devices whose
 * effective region moved. The new timezone is stored only when no device failed, so a failed pass
 * is retried with the same previous timezone.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.device.DeviceLocalDataSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The default scope uses a SupervisorJob, so a pass that throws does not cancel the scope for
 * later start calls.
 */
class CloudObsRegionStartupSyncCoordinator(
    private val logger: Logger,
    private val deviceLocalDataSource: DeviceLocalDataSource,
    private val cloudRepository: NetworkCloudRepository,
    private val timeZoneProvider: () -> CloudTimeZoneInfo = CloudTimeZones::current,
    private val onAutoRegionChanged: (deviceId: String) -> Unit = {},
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    // Guards the check-and-set of running, so two concurrent start calls cannot both pass the
    // check.
    private val startMutex = Mutex()

    @Volatile
    private var running = false

    // A skipped call still returns a Job, which finishes right away without syncing.
    fun start(): Job {
        return scope.launch {
            startMutex.withLock {
                if (running) {
                    logger.d(TAG, "obsRegion.startupSync.start.skip alreadyRunning")
                    return@launch
                }
                running = true
            }
            // The finally block clears running even if the sync throws or is cancelled. Without
            // it, every later start would be skipped.
            try {
                syncIfNeeded()
            } finally {
                startMutex.withLock {
                    running = false
                }
            }
        }
    }

    private suspend fun syncIfNeeded() {
        val currentTimeZone = timeZoneProvider()
        val currentTimeZoneId = currentTimeZone.id.trim()
        if (currentTimeZoneId.isBlank()) {
            logger.w(TAG, "obsRegion.startupSync.skip.invalidTimezone")
            return
        }

        val previousTimeZoneId = cloudRepository.lastRecordedTimeZoneId
        // With no stored timezone there is nothing to compare against, so the pass stores a
        // baseline and syncs no device.
        if (previousTimeZoneId.isNullOrBlank()) {
            cloudRepository.lastRecordedTimeZoneId = currentTimeZoneId
            logger.i(TAG, "obsRegion.startupSync.init timezone=$currentTimeZoneId")
            return
        }
        if (previousTimeZoneId == currentTimeZoneId) {
            logger.d(TAG, "obsRegion.startupSync.skip.unchangedTimezone timezone=$currentTimeZoneId")
            return
        }

        logger.i(TAG, "obsRegion.startupSync.timezoneChanged from=$previousTimeZoneId to=$currentTimeZoneId")
        // Computed once before the loop, because it depends only on the two timezones and not on
        // any device.
        val autoRegionChanged = didDerivedRegionChangeWithoutSavedRegion(
            previousTimeZoneId = previousTimeZoneId,
            currentTimeZone = currentTimeZone,
        )
        // Trimming, dropping blank ids and removing duplicates means each device is synced once.
        // For example, " a", "a" and "" become ["a"].
        val devices = deviceLocalDataSource.readDeviceList()
            .map { it.deviceId.trim() }
            .filter { it.isNotBlank() }
            .distinct()

        var synced = 0
        var skipped = 0
        var failed = 0

        devices.forEach { deviceId ->
            when (
                cloudRepository.syncCloudObsRegionForTimeZoneChange(
                    deviceId = deviceId,
                    previousTimeZoneId = previousTimeZoneId,
                    timeZone = currentTimeZone,
                )
            ) {
                is CloudObsRegionStartupSyncOutcome.Synced -> {
                    synced++
                    onAutoRegionChanged(deviceId)
                }

                is CloudObsRegionStartupSyncOutcome.SkippedManual,
                is CloudObsRegionStartupSyncOutcome.SkippedSameRegion,
                is CloudObsRegionStartupSyncOutcome.SkippedUnknownSource,
                -> skipped++

                CloudObsRegionStartupSyncOutcome.SkippedNoSavedRegion -> {
                    // Such a device has no saved region, so it follows auto-detection. The
                    // callback fires only if the derived region actually differs.
                    skipped++
                    if (autoRegionChanged) {
                        onAutoRegionChanged(deviceId)
                    }
                }

                is CloudObsRegionStartupSyncOutcome.Failed -> {
                    failed++
                }
            }
        }

        // One failure keeps the old timezone stored, so the next start compares against it again
        // and retries every device.
        val recorded = failed == 0
        if (recorded) {
            cloudRepository.lastRecordedTimeZoneId = currentTimeZoneId
        }
        logger.i(
            TAG,
            "obsRegion.startupSync.complete from=$previousTimeZoneId to=$currentTimeZoneId" +
                " devices=${devices.size} synced=$synced skipped=$skipped failed=$failed recorded=$recorded",
        )
    }

    // True when the auto-detected region of the previous timezone differs from the current one.
    private fun didDerivedRegionChangeWithoutSavedRegion(
        previousTimeZoneId: String,
        currentTimeZone: CloudTimeZoneInfo,
    ): Boolean {
        // A null at any step returns false, so an unknown timezone or an undetectable region never
        // triggers the callback.
        val previousId = previousTimeZoneId.trim().ifBlank { null } ?: return false
        val previousTimeZone = CloudTimeZones.fromId(previousId) ?: return false
        val previousRegion = CloudObsRegions.autoDetectOrNull(previousTimeZone) ?: return false
        val currentRegion = CloudObsRegions.autoDetectOrNull(currentTimeZone) ?: return false
        return previousRegion.key != currentRegion.key
    }

    private companion object {
        const val TAG = "CloudObsRegionStartupSync"
    }
}
