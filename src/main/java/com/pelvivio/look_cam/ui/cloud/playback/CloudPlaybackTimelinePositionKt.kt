/*
 * Converts timestamps, scrub offsets and bar progress into a day string and a second of that day,
 * using UTC. Timestamp values below 100,000,000 are taken as offsets within a fallback day, and
 * larger ones as epoch time. Every position passes through `coerce`, which clamps the second to
 * 0..86,400 inclusive, so the very end of a day is a valid second.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import com.pelvivio.look_cam.common.time.shiftDayStringYyyyMmDd
import com.pelvivio.look_cam.common.time.utcTimeZone
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private const val CLOUD_PLAYBACK_SECONDS_PER_DAY = 86400

private val CLOUD_UTC_TIME_ZONE = utcTimeZone()

internal fun cloudPlaybackTimelinePositionFromEpochMillis(
    timestampMs: Long,
    fallbackDay: String,
): CloudPlaybackTimelinePosition =
    // Small values are treated as an offset within the fallback day rather than an epoch timestamp.
    if (timestampMs < 100_000_000L) {
        // Milliseconds are turned into seconds without wrapping at a day. Example: 90,000,000 ms
        // becomes 90,000 s, which `coerce` clamps to 86,400.
        CloudPlaybackTimelinePosition(
            day = fallbackDay,
            second = (timestampMs / 1_000L).toInt(),
        ).coerce()
    } else {
        cloudPlaybackTimelinePositionFromEpochSeconds(
            seconds = timestampMs / 1_000L,
            fallbackDay = fallbackDay,
        )
    }

internal fun cloudPlaybackTimelinePositionFromEpochSeconds(
    seconds: Long,
    fallbackDay: String,
): CloudPlaybackTimelinePosition {
    // Small values are treated as an offset within the fallback day rather than an epoch timestamp.
    if (seconds < 100_000_000L) {
        // Unlike the millisecond path, this one wraps at a day. Example: 90,000 s becomes 3,600.
        return CloudPlaybackTimelinePosition(
            day = fallbackDay,
            second = (seconds % CLOUD_PLAYBACK_SECONDS_PER_DAY).toInt(),
        ).coerce()
    }
    // A new formatter is built on each call, and both the day and the second come from UTC.
    // Example: 1,700,000,000 s gives second 80,000.
    val format = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
        timeZone = CLOUD_UTC_TIME_ZONE
    }
    return CloudPlaybackTimelinePosition(
        day = format.format(Date(seconds * 1_000L)),
        second = (seconds % CLOUD_PLAYBACK_SECONDS_PER_DAY).toInt(),
    ).coerce()
}

internal fun CloudPlaybackTimelinePosition.coerce(): CloudPlaybackTimelinePosition =
    copy(second = second.coerceIn(0, CLOUD_PLAYBACK_SECONDS_PER_DAY))

internal fun cloudPlaybackTimelineScrubPositionFromAbsoluteSecond(
    absoluteSecond: Int,
): CloudPlaybackTimelineScrubPosition {
    // Values from 0 through 86,400 stay on the base day, so 86,400 is the end of that day.
    if (absoluteSecond in 0..CLOUD_PLAYBACK_SECONDS_PER_DAY) {
        return CloudPlaybackTimelineScrubPosition(dayOffset = 0, second = absoluteSecond)
    }
    // Example: 100,000 gives offset 1 and second 13,600.
    val dayOffset = if (absoluteSecond > CLOUD_PLAYBACK_SECONDS_PER_DAY) {
        val day = absoluteSecond / CLOUD_PLAYBACK_SECONDS_PER_DAY
        val second = absoluteSecond % CLOUD_PLAYBACK_SECONDS_PER_DAY
        // An exact day boundary maps to the end of the previous day.
        if (second == 0) {
            return CloudPlaybackTimelineScrubPosition(
                dayOffset = day - 1,
                second = CLOUD_PLAYBACK_SECONDS_PER_DAY,
            )
        }
        day
    } else {
        // Negative values step back whole days. `floorDiv` and `mod` round toward negative
        // infinity, so -3,600 gives offset -1 and second 82,800.
        absoluteSecond.floorDiv(CLOUD_PLAYBACK_SECONDS_PER_DAY)
    }
    val second = absoluteSecond.mod(CLOUD_PLAYBACK_SECONDS_PER_DAY)
    return CloudPlaybackTimelineScrubPosition(dayOffset = dayOffset, second = second)
}

/**
 * The base day is shifted by the offset in UTC. If the shift returns null, the base day is kept
 * unchanged.
 */
internal fun cloudPlaybackTimelinePositionForScrub(
    baseDay: String,
    scrubPosition: CloudPlaybackTimelineScrubPosition,
): CloudPlaybackTimelinePosition = CloudPlaybackTimelinePosition(
    day = shiftDayStringYyyyMmDd(
        day = baseDay,
        offset = scrubPosition.dayOffset,
        timeZone = CLOUD_UTC_TIME_ZONE,
    ) ?: baseDay,
    second = scrubPosition.second,
).coerce()

/**
 * Progress is clamped to 0..1 first. Example: 0.25 gives 21,600, and 1 or more gives 86,400.
 */
internal fun cloudPlaybackSecondForDayProgress(progress: Float): Int {
    return (progress.coerceIn(0f, 1f) * CLOUD_PLAYBACK_SECONDS_PER_DAY)
        .toInt()
        .coerceIn(0, CLOUD_PLAYBACK_SECONDS_PER_DAY)
}
