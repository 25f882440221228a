/*
 * Contract for clearing stored references to one deleted device or to all devices.
 */
package com.pelvivio.look_cam.datasource.media

interface DeviceSelectionCleaner {
    fun clearDeletedDeviceReferences(deviceId: String)

    fun clearAllDeviceReferences()
}
