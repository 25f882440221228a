/*
 * Imports devices found by a LAN search into the device list, with one retry. run makes a timed
 * attempt; if that fails, it stops the search, waits for it to go idle and tries once more with a
 * shorter timeout. Each attempt launches collectLanDevices in the caller's scope, polls a shared
 * flag until visible items appear, then waits for the collector to settle. The count, known id set
 * and imported list are held by the caller and updated in place.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceStatus
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds the state shared by both attempts, so ids and counts carry over from the first attempt
 * into the retry.
 */
private class RunLanImportBlock(
    private val model: DeviceViewModel,
    private val hasContent: Boolean,
    private val addedCount: Ref.IntRef,
    private val knownIds: MutableSet<String>,
    private val existingDevices: List<Device>,
    private val importedDevices: MutableList<Device>,
) {
    suspend fun run(scope: CoroutineScope) {
        val firstOk =
            runLanImportAttempt(
                scope = scope,
                timeoutMs = if (hasContent) 4000L else 2500L,
                label = if (hasContent) "refresh" else "initial",
            )
        if (firstOk) {
            return
        }
        model.logger.i(
            tag = "DeviceViewModel",
            message = "lanImport.retry.start hasContent=$hasContent importedCount=${addedCount.element} knownIds=${knownIds.size}",
        )
        // The second attempt starts only after the search has stopped and this call has returned.
        model.lanSearchRepository.stopAndAwaitIdle()
        val retryOk =
            runLanImportAttempt(
                scope = scope,
                timeoutMs = 2500L,
                label = "retry",
            )
        if (!retryOk) {
            model.logger.w(
                tag = "DeviceViewModel",
                message = "lanImport.retry.failed hasContent=$hasContent importedCount=${addedCount.element}",
            )
            // Both attempts have failed, so the search is stopped without waiting for it.
            model.lanSearchRepository.stop()
        }
    }

    /**
     * Returns false only when the first wave times out with no visible items while the collector
     * is still running. A null timeout waits for the collector with no limit. Every other path
     * returns true.
     */
    private suspend fun runLanImportAttempt(
        scope: CoroutineScope,
        timeoutMs: Long?,
        label: String,
    ): Boolean {
        model.logger.d(
            tag = "DeviceViewModel",
            message = "lanImport.attempt.start label=$label timeoutMs=${timeoutMs ?: -1L} hasContent=$hasContent knownIds=${knownIds.size}",
        )
        val hasEmittedVisibleItems = Ref.BooleanRef()
        val lanCollectJob = scope.launch {
            collectLanDevices(
                this@RunLanImportBlock.model,
                hasEmittedVisibleItems,
                knownIds,
                addedCount,
                existingDevices,
                importedDevices,
            )
        }
        try {
            if (timeoutMs == null) {
                lanCollectJob.join()
            } else {
                // Waits until the collector shows its first devices or stops on its own.
                val firstWaveDone =
                    try {
                        // The loop checks every 50 ms, so 2500 ms allows about 50 checks. On
                        // timeout the block yields null, which makes firstWaveDone false.
                        withTimeoutOrNull(timeoutMs) {
                            while (!hasEmittedVisibleItems.element && lanCollectJob.isActive) {
                                delay(50)
                            }
                            true
                        } == true
                    } catch (e: TimeoutCancellationException) {
                        model.logger.w(
                            tag = "DeviceViewModel",
                            message = "lanImport.attempt.timeout label=$label phase=firstWave timeoutMs=$timeoutMs",
                        )
                        false
                    }
                // If the collector finished on its own without items, the attempt skips this
                // branch, joins the collector and counts as a success.
                if (!firstWaveDone && !hasEmittedVisibleItems.element && lanCollectJob.isActive) {
                    lanCollectJob.cancel()
                    return false
                }
                // The settle phase gets a fresh timeoutMs budget, so an attempt can wait up to
                // twice its timeout, for example 5000 ms when the timeout is 2500 ms. A settle
                // timeout still returns true.
                if (hasEmittedVisibleItems.element && lanCollectJob.isActive) {
                    try {
                        withTimeout(timeoutMs) {
                            lanCollectJob.join()
                        }
                    } catch (e: TimeoutCancellationException) {
                        model.logger.w(
                            tag = "DeviceViewModel",
                            message = "lanImport.attempt.timeout label=$label phase=settle timeoutMs=$timeoutMs",
                        )
                        if (lanCollectJob.isActive) {
                            lanCollectJob.cancel()
                        }
                    }
                } else {
                    lanCollectJob.join()
                }
            }
            model.logger.d(
                tag = "DeviceViewModel",
                message = "lanImport.attempt.complete label=$label emittedVisibleItems=${hasEmittedVisibleItems.element} addedCount=${addedCount.element}",
            )
            return true
        } finally {
            // Runs on every exit, including success. It has no effect on a job that has already
            // finished.
            lanCollectJob.cancel()
        }
    }

    /**
     * knownIds.add returns false for an id already present, so duplicates are skipped. A failed
     * add removes the id again, so a later discovery can try it once more.
     */
    private suspend fun importDiscoveredIds(ids: List<String>) {
        for (id in ids) {
            if (knownIds.add(id)) {
                when (
                    val result =
                        model.repository.addDevice(
                            id = id,
                            displayName = id,
                            password = "123456",
                        )
                ) {
                    is AppResult.Success -> {
                        model.repository.updateExpectedNetworkTypeCache(
                            id = id,
                            isOnSameLan = false,
                        )
                        model.reviewPromptTracker.recordDevicePresent(model.nowProvider())
                        // The count goes up before order is computed. With 3 existing devices, the
                        // first import gets order 3+1-1=3 and the next gets 4.
                        addedCount.element += 1
                        val importedDevice =
                            Device(
                                id = id,
                                displayName = id,
                                status = DeviceStatus.Offline,
                                order = existingDevices.size + addedCount.element - 1,
                            )
                        importedDevices += importedDevice
                        model.appendImportedDeviceRow(importedDevice)
                    }

                    is AppResult.Error -> knownIds.remove(id)
                }
            }
        }
    }
}
