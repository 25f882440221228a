/*
 * Fixed timing values for waiting on a device after a Wi-Fi change.
 */
package com.pelvivio.look_cam.repository.device

object WifiReconnectPolicy {
    const val SETTLE_DELAY_MS = 3_000L
    const val POLL_INTERVAL_MS = 5_000L
    const val RETRY_INTERVAL_MS = POLL_INTERVAL_MS
    const val TIMEOUT_MS = 30_000L
    /**
     * Integer division gives 30_000 / 1000 = 30.
     */
    const val TIMEOUT_SECONDS = TIMEOUT_MS.toInt() / 1000
    const val TIMEOUT_ERROR_CODE = 10001
}
