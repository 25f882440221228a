/*
 * Ensures a device is registered, adding it only when the loaded device list lacks its ID, and
 * reports which case happened.
 */
package com.pelvivio.look_cam.ui.device.add

import android.content.Context
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.di.ServiceLocator

suspend fun ensureDeviceExists(
    context: Context,
    deviceId: String
): DeviceEnsureResult {
    // A failed load is treated as an empty list, so an add is still attempted.
    val devices = when (val result = ServiceLocator.deviceRepository.loadDevices()) {
        is AppResult.Success -> result.data
        else -> emptyList()
    }
    if (devices.any { it.deviceId == deviceId }) {
        return DeviceEnsureResult.AlreadyExists
    }
    return when (val result = ServiceLocator.deviceRepository.addDevice(deviceId, deviceId, "123456")) {
        is AppResult.Success -> {
            // Runs only after a successful add, setting the expected network type cache to false
            // and recording that a device is present.
            ServiceLocator.deviceRepository.updateExpectedNetworkTypeCache(deviceId, false)
            ServiceLocator.reviewPromptTracker.recordDevicePresent()
            DeviceEnsureResult.Added
        }

        is AppResult.Error -> DeviceEnsureResult.Error(result.message.asString(context))
    }
}
