/*
 * Decides whether a device supports time sync from the local timezone and its id: any zone behind
 * UTC allows it, otherwise a trimmed id of at least 12 characters must start with "G" or carry a
 * six-digit serial outside a legacy range.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.time.TimeUtil
import java.util.TimeZone

class LegacyPpcsDeviceSyncTimeSupportPolicy(
    private val timeZoneProvider: () -> TimeZone = { TimeZone.getDefault() },
) : PpcsDeviceSyncTimeSupportPolicy {
    override fun supports(deviceId: String): Boolean {
        if (TimeUtil.currentTimezoneOffsetSeconds(timeZoneProvider()) < 0L) {
            return true
        }

        val normalizedId = deviceId.trim()
        if (normalizedId.length < MIN_DEVICE_ID_LENGTH) {
            return false
        }
        if (normalizedId.startsWith("G", ignoreCase = true)) {
            return true
        }

        // The serial number after the prefix letter decides support; unparsable ids are unsupported.
        return runCatching {
            // Characters 1 to 6 form the serial: "X100000ABCDE" gives 100000, inside [20002,
            // 315000), so false; "X315000ABCDE" and "X020001ABCDE" fall outside the range, so
            // true.
            normalizedId.substring(1, 7).toInt() !in
                SYNC_TIME_LEGACY_MAX_EXCLUSIVE until SYNC_TIME_SUPPORTED_MIN
        }.getOrDefault(false)
    }

    private companion object {
        private const val MIN_DEVICE_ID_LENGTH = 12
        private const val SYNC_TIME_LEGACY_MAX_EXCLUSIVE = 20002
        private const val SYNC_TIME_SUPPORTED_MIN = 315000
    }
}
