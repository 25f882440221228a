/*
 * Caches firmware time-sync decisions per device id in a concurrent map that callers can share
 * across threads; ids are trimmed on both get and put, and blank ids are never stored.
 */
package com.pelvivio.look_cam.ppcs.session

import java.util.concurrent.ConcurrentHashMap

class PpcsAutoTimeSyncFirmwareDecisionCache {
    private val decisions = ConcurrentHashMap<String, PpcsFirmwareTimeSyncDecision>()

    fun get(deviceId: String): PpcsFirmwareTimeSyncDecision? =
        decisions[deviceId.trim()]

    fun put(deviceId: String, decision: PpcsFirmwareTimeSyncDecision) {
        val key = deviceId.trim()
        if (key.isNotBlank()) {
            decisions[key] = decision
        }
    }
}
