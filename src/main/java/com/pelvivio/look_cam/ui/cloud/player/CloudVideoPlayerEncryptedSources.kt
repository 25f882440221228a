/*
 * Works out a duration for each encrypted cloud playback source and turns the sources into
 * playback entries. Explicit durations win when there are enough of them and at least one is
 * positive. Otherwise only the first source may take a duration parsed from an HH:MM:SS-HH:MM:SS
 * title, and the builder then pairs each duration with either a local file or a URL.
 */
package com.pelvivio.look_cam.ui.cloud.player

import com.pelvivio.look_cam.ppcs.media.cloud.CloudEncryptedPlaybackSource

internal fun inferEncryptedSourceDurations(
    urls: List<String>,
    explicitDurationsMs: List<Long>,
    titleText: String
): List<Long> {
    if (urls.isEmpty()) return emptyList()
    val hasExplicit = explicitDurationsMs.any { it > 0L }
    // This branch runs only when the list covers every URL and has a positive entry; negatives
    // become 0, e.g. two URLs with explicit [5000, -1] give [5000, 0].
    if (explicitDurationsMs.size >= urls.size && hasExplicit) {
        return urls.indices.map { index ->
            explicitDurationsMs.getOrNull(index)?.coerceAtLeast(0L) ?: 0L
        }
    }
    // Without usable explicit durations, only the first source may fall back to the title's time range.
    val fallbackFirstSourceDurationMs = parseLegacyCloudFileDurationMs(titleText)
    // Positive explicit entries still win at their index; e.g. three URLs, explicit [0, 0, 0] and
    // title "10:00:00-10:02:00" give [120000, 0, 0].
    return urls.indices.map { index ->
        explicitDurationsMs.getOrNull(index)?.takeIf { it > 0L }
            ?: (if (index == 0) fallbackFirstSourceDurationMs else null)
            ?: 0L
    }
}

internal fun buildCloudEncryptedPlaybackSources(
    localPath: String,
    sourceUrls: List<String>,
    sourceDurationsMs: List<Long>
): List<CloudEncryptedPlaybackSource> = when {
    // A non-blank local path yields exactly one source that uses the first duration, and
    // sourceUrls is ignored.
    localPath.trim().isNotBlank() -> listOf(
        CloudEncryptedPlaybackSource(
            localFilePath = localPath.trim(),
            durationMs = sourceDurationsMs.firstOrNull()?.coerceAtLeast(0L) ?: 0L
        )
    )
    else -> sourceUrls.mapIndexed { index, url ->
        CloudEncryptedPlaybackSource(
            url = url,
            durationMs = sourceDurationsMs.getOrNull(index)?.coerceAtLeast(0L) ?: 0L
        )
    }
}

internal fun parseLegacyCloudFileDurationMs(titleText: String): Long? {
    val normalized = titleText.trim()
    val match = LEGACY_CLOUD_FILE_TIME_RANGE_REGEX.matchEntire(normalized) ?: return null
    val startSeconds = parseHmsToSeconds(match.groupValues[1]) ?: return null
    val endSeconds = parseHmsToSeconds(match.groupValues[2]) ?: return null
    // An end time before the start time means the range crosses midnight.
    val durationSeconds = if (endSeconds >= startSeconds) {
        endSeconds - startSeconds
    } else {
        (24 * 60 * 60) - startSeconds + endSeconds
    }
    // Midnight example: 23:59:00-00:01:00 gives 86400 - 86340 + 60 = 120 s, returned as 120000 ms;
    // null means the title did not match or had an out-of-range field.
    return durationSeconds.coerceAtLeast(0) * 1000L
}

private val LEGACY_CLOUD_FILE_TIME_RANGE_REGEX = Regex("""^(\d{2}:\d{2}:\d{2})-(\d{2}:\d{2}:\d{2})$""")

private fun parseHmsToSeconds(value: String): Int? {
    val parts = value.split(':')
    if (parts.size != 3) return null
    val hour = parts[0].toIntOrNull() ?: return null
    val minute = parts[1].toIntOrNull() ?: return null
    val second = parts[2].toIntOrNull() ?: return null
    // The regex only checks for two digits per field, so values such as 25 hours or 61 minutes are
    // rejected here.
    if (hour !in 0..23 || minute !in 0..59 || second !in 0..59) return null
    return hour * 60 * 60 + minute * 60 + second
}
