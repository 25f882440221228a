/*
 * Classifies firmware by the build year parsed from its version string: years up to 2021 are
 * Legacy, later years Supported, and an unparsable string gives Unknown with no year. Parsing
 * tries two strict UTC date patterns in order and keeps the first one that consumes the whole
 * string.
 */
package com.pelvivio.look_cam.ppcs.session

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LegacyPpcsFirmwareTimeSyncEligibilityPolicy : PpcsFirmwareTimeSyncEligibilityPolicy {
    override fun resolve(firmwareVersion: String?): PpcsFirmwareTimeSyncDecision {
        val buildTime = parseFirmwareBuildTime(firmwareVersion.orEmpty())
            ?: return PpcsFirmwareTimeSyncDecision(PpcsFirmwareTimeSyncEligibility.Unknown)
        // The calendar uses the same UTC zone as the parser, so "Dec 31 2021 23:30:00" stays in
        // 2021 whatever the device's own zone.
        val calendar = Calendar.getInstance(FIRMWARE_TIME_ZONE, Locale.US).apply {
            time = buildTime
        }
        val year = calendar.get(Calendar.YEAR)
        return PpcsFirmwareTimeSyncDecision(
            eligibility = if (year <= LAST_LEGACY_FIRMWARE_YEAR) {
                PpcsFirmwareTimeSyncEligibility.Legacy
            } else {
                PpcsFirmwareTimeSyncEligibility.Supported
            },
            firmwareYear = year,
        )
    }

    private fun parseFirmwareBuildTime(firmwareVersion: String): Date? {
        // Collapsing whitespace runs lets "Mar  5 2021 10:00:00" match "MMM d yyyy HH:mm:ss".
        val normalized = firmwareVersion.trim().replace(WHITESPACE_REGEX, " ")
        if (normalized.isBlank()) {
            return null
        }
        return FIRMWARE_TIME_PATTERNS.firstNotNullOfOrNull { pattern ->
            val position = ParsePosition(0)
            SimpleDateFormat(pattern, Locale.US).apply {
                isLenient = false
                timeZone = FIRMWARE_TIME_ZONE
            }.parse(normalized, position)
                ?.takeIf { position.index == normalized.length }
        }
    }

    private companion object {
        const val LAST_LEGACY_FIRMWARE_YEAR = 2021
        val FIRMWARE_TIME_ZONE: TimeZone = TimeZone.getTimeZone("UTC")
        val FIRMWARE_TIME_PATTERNS = listOf("MMM d yyyy HH:mm:ss", "yyyyMMdd.HH.mm")
        val WHITESPACE_REGEX = "\\s+".toRegex()
    }
}
