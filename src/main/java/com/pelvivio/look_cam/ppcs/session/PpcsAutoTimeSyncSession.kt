/*
 * Keeps a concurrent set of device ids that have a sync in progress. beginAttempt claims a
 * trimmed, non-blank id and returns false if that id is already held, and finishAttempt releases
 * it.
 */
package com.pelvivio.look_cam.ppcs.session

import java.util.concurrent.ConcurrentHashMap

internal class PpcsAutoTimeSyncSession {
    private val inFlightDeviceIds = ConcurrentHashMap.newKeySet<String>()

    fun beginAttempt(deviceId: String): Boolean {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return false
        return inFlightDeviceIds.add(normalizedDeviceId)
    }

    fun finishAttempt(deviceId: String) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return
        inFlightDeviceIds.remove(normalizedDeviceId)
    }
}
