/*
 * Contract for saving, taking and clearing a preloaded device list.
 */
package com.pelvivio.look_cam.startup

import com.pelvivio.look_cam.repository.device.Device

interface StartupBootstrapStore {
    fun savePreloadedDevices(devices: List<Device>)
    fun consumePreloadedDevices(): List<Device>?
    fun clear()
}
