/*
 * Reports a zone ID with its UTC offset in minutes, either for the device default or for a given
 * ID. Each entry point uses java.time from API 26 and java.util.TimeZone below it. Offsets are
 * read at call time, so daylight saving can change them between calls.
 */
package com.pelvivio.look_cam.repository.cloud

import android.os.Build
import androidx.annotation.RequiresApi
import java.time.Instant
import java.time.ZoneId
import java.util.TimeZone

object CloudTimeZones {
    fun current(): CloudTimeZoneInfo {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            currentFromJavaTime()
        } else {
            val timeZone = TimeZone.getDefault()
            fromLegacyTimeZone(timeZone)
        }
    }

    fun fromId(zoneId: String): CloudTimeZoneInfo? {
        val normalizedId = zoneId.trim()
        // An ID that is empty or only whitespace yields null on either API level.
        if (normalizedId.isBlank()) {
            return null
        }
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            fromJavaTimeIdOrNull(normalizedId)
        } else {
            fromLegacyTimeZoneId(normalizedId)
        }
    }

    fun fromJavaZoneId(zoneId: ZoneId): CloudTimeZoneInfo {
        val normalizedId = zoneId.id.trim()
        val offsetMinutes = zoneId.rules
            .getOffset(Instant.now())
            .totalSeconds / 60
        return CloudTimeZoneInfo(
            id = normalizedId,
            offsetMinutes = offsetMinutes
        )
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun currentFromJavaTime(): CloudTimeZoneInfo {
        return fromJavaZoneId(ZoneId.systemDefault())
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun fromJavaTimeIdOrNull(zoneId: String): CloudTimeZoneInfo? {
        // ZoneId.of throws for unknown or malformed IDs, and runCatching turns that into null.
        return runCatching { fromJavaZoneId(ZoneId.of(zoneId)) }
            .getOrNull()
    }

    /**
     * This path never returns null: TimeZone.getTimeZone falls back to GMT for an unknown ID, but
     * the caller's ID is still kept.
     */
    private fun fromLegacyTimeZoneId(zoneId: String): CloudTimeZoneInfo {
        return fromLegacyTimeZone(
            timeZone = TimeZone.getTimeZone(zoneId),
            preferredId = zoneId
        )
    }

    private fun fromLegacyTimeZone(
        timeZone: TimeZone,
        preferredId: String = timeZone.id
    ): CloudTimeZoneInfo {
        val now = System.currentTimeMillis()
        return CloudTimeZoneInfo(
            id = preferredId.trim().ifBlank { timeZone.id },
            offsetMinutes = timeZone.getOffset(now) / 60_000
        )
    }
}
