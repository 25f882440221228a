/*
 * Contract that maps a device's detail record to the capability flags gating settings entries.
 */
package com.pelvivio.look_cam.ui.device.settings

import com.pelvivio.look_cam.repository.device.DeviceDetail

interface DeviceSettingsCapabilityPolicy {
    fun resolve(detail: DeviceDetail): DeviceSettingsCapabilities
}
