/*
 * Loads one device's status from the repository, either forcing a refresh or allowing a cached
 * check, and wraps the outcome as a DeviceStatusResult. A repository result of AppResult.Error is
 * logged and replaced by a fallback snapshot built from the device itself, so the caller gets a
 * result rather than the error.
 */
package com.pelvivio.look_cam.ui.device

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.repository.device.DeviceStatusCheckSource

internal suspend fun DeviceViewModel.fetchDeviceStatus(
    device: Device,
    forceRefresh: Boolean
): DeviceStatusResult {
    val source = if (forceRefresh) {
        repository.refreshDeviceStatusWithSource(device.deviceId)
    } else {
        repository.checkDeviceStatusWithSource(device.deviceId)
    }
    return when (source) {
        is AppResult.Success -> DeviceStatusResult(
            snapshot = source.data.snapshot,
            source = source.data.source,
            openedNewSession = source.data.openedNewSession,
            loginDevExecuted = source.data.loginDevExecuted
        )
        is AppResult.Error -> {
            logger.w(
                "DeviceViewModel",
                "statusRefresh.resultError device=${device.deviceId} forceRefresh=$forceRefresh",
                source.throwable
            )
            // A failed forced refresh is reported as a fresh check with a failure snapshot stamped
            // with the current time. A failed normal check falls back to the device's last known
            // state, reported as cache.
            if (forceRefresh) {
                DeviceStatusResult(
                    snapshot = device.toFailureFallbackSnapshot(nowProvider()),
                    source = DeviceStatusCheckSource.FreshCheck
                )
            } else {
                DeviceStatusResult(
                    snapshot = device.toLastKnownFallbackSnapshot(),
                    source = DeviceStatusCheckSource.Cache
                )
            }
        }
    }
}
