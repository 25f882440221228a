/*
 * Limits logging per key to once per window: with a 60000 ms window, calls at 0, 59999 and 60000
 * give true, false, true, since only passing calls reset the timestamp.
 */
package com.pelvivio.look_cam.ppcs.session

class WindowedLogThrottle(private val windowMs: Long) {
    private val lock = Any()
    private val lastLoggedAtMs = mutableMapOf<String, Long>()

    fun shouldLog(key: String, nowMs: Long): Boolean {
        synchronized(lock) {
            val lastAt = lastLoggedAtMs[key]
            if (lastAt == null || nowMs - lastAt >= windowMs) {
                lastLoggedAtMs[key] = nowMs
                return true
            }
        }
        return false
    }
}
