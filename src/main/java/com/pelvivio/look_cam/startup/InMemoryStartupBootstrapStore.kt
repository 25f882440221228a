/*
 * Keeps one preloaded device list in memory under a lock, to be saved, taken once, or dropped.
 */
package com.pelvivio.look_cam.startup

import com.pelvivio.look_cam.repository.device.Device

class InMemoryStartupBootstrapStore : StartupBootstrapStore {
    private val lock = Any()
    private var preloadedDevices: List<Device>? = null

    override fun savePreloadedDevices(devices: List<Device>) {
        synchronized(lock) {
            preloadedDevices = devices.toList()
        }
    }

    override fun consumePreloadedDevices(): List<Device>? {
        return synchronized(lock) {
            // Read and reset share one lock, so a saved list reaches one caller and later calls
            // get null.
            val current = preloadedDevices
            if (current != null) {
                preloadedDevices = null
            }
            current
        }
    }

    override fun clear() {
        synchronized(lock) {
            preloadedDevices = null
        }
    }
}
