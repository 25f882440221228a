/*
 * Converts cloud playback times between yyyy-MM-dd UTC day strings, clock text and seconds of the
 * day, clamping seconds to 0..86400. It also picks the selected second from loaded segments and
 * the position playback starts from.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.common.time.utcTimeZone

private const val SECONDS_PER_DAY = 24 * 60 * 60

private val CLOUD_UTC_TIME_ZONE = utcTimeZone()

internal fun todayString(nowMs: Long = System.currentTimeMillis()): String {
    return com.pelvivio.look_cam.common.time.todayStringYyyyMmDd(
        nowMs = nowMs,
        timeZone = CLOUD_UTC_TIME_ZONE,
    )
}

internal fun shiftDayString(day: String, offset: Int): String? {
    return com.pelvivio.look_cam.common.time.shiftDayStringYyyyMmDd(
        day = day,
        offset = offset,
        timeZone = CLOUD_UTC_TIME_ZONE,
    )
}

internal fun parseSecondOfDay(time: String): Int? {
    val parts = time.trim().split(":")
    if (parts.size < 2) return null
    val hour = parts.getOrNull(0)?.toIntOrNull() ?: return null
    val minute = parts.getOrNull(1)?.toIntOrNull() ?: return null
    // Seconds are optional; a missing or unparseable seconds part counts as 0.
    val second = parts.getOrNull(2)?.toIntOrNull() ?: 0
    // The upper bound is inclusive, so "25:00" gives 86400 and "10:30" gives 37800.
    return (hour * 3600 + minute * 60 + second).coerceIn(0, SECONDS_PER_DAY)
}

internal fun formatSecondOfDay(second: Int): String {
    val normalized = second.coerceIn(0, SECONDS_PER_DAY)
    val hour = normalized / 3600
    val minute = (normalized % 3600) / 60
    val secondPart = normalized % 60
    return String.format(java.util.Locale.ROOT, "%02d:%02d:%02d", hour, minute, secondPart)
}

internal fun Long.toSecondOfDay(fallbackTime: String): Int {
    // A parseable fallback time wins over the receiver; otherwise the receiver is taken mod 86400,
    // so 90000 gives 3600, and negatives become 0.
    parseSecondOfDay(fallbackTime)?.let { return it }
    return ((this % SECONDS_PER_DAY).toInt()).coerceAtLeast(0)
}

internal fun resolveSelectedSecond(
    currentSecond: Int,
    segments: List<CloudPlaybackSegmentUi>,
): Int {
    if (segments.isEmpty()) return 0
    // Keeps the current second only if it falls inside some segment, ends included; otherwise it
    // falls back to the first segment's begin, not the nearest one.
    segments.forEach { segment ->
        if (currentSecond in segment.beginSecond..segment.endSecond) {
            return currentSecond.coerceIn(0, SECONDS_PER_DAY)
        }
    }
    return segments.first().beginSecond.coerceIn(0, SECONDS_PER_DAY)
}

// Anchors on the first positive item begin time, otherwise on the fallback day and second.
internal fun resolvePlaybackAnchorPosition(
    fallbackDay: String,
    fallbackSecond: Int,
    itemBeginSeconds: List<Long>,
): CloudPlaybackTimelinePosition {
    // Zero and negative begin times are skipped; the first positive one decides both the day and
    // the second.
    itemBeginSeconds.firstOrNull { it > 0 }?.let { beginSeconds ->
        return cloudPlaybackTimelinePositionFromEpochSeconds(beginSeconds, fallbackDay)
    }
    return CloudPlaybackTimelinePosition(day = fallbackDay, second = fallbackSecond).coerce()
}
