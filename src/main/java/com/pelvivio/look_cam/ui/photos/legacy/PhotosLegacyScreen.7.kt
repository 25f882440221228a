/*
 * Helpers for the legacy photos screen turn UI state and media items into display text: a device
 * label, clock-style thumbnail times, a preview title, a timestamp and duration meta line, and a
 * composable state holding a video's duration. The duration flow first checks the item. It then
 * looks in a shared LRU cache keyed by the trimmed path and reads file metadata on the IO
 * dispatcher on a miss. If the file can't be read, it falls back to the supplied default only for
 * cloud downloads. A preview renders the screen with one device and two cloud items.
 */
package com.pelvivio.look_cam.ui.photos.legacy

import android.media.MediaMetadataRetriever
import android.util.LruCache
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.tooling.preview.Preview
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import com.pelvivio.look_cam.ui.photos.PhotoDeviceOption
import com.pelvivio.look_cam.ui.photos.PhotoItemUi
import com.pelvivio.look_cam.ui.photos.PhotoMediaSource
import com.pelvivio.look_cam.ui.photos.PhotosUiState
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Returns null when no device is selected. Otherwise it passes the trimmed alias and the trimmed
 * id to formatDeviceDisplayName; the alias is empty if no option matches.
 */
internal fun selectedDeviceLabel(state: PhotosUiState): String? {
    val selectedId = state.selectedDeviceId?.trim().orEmpty()
    if (selectedId.isBlank()) {
        return null
    }

    // Matching uses the trimmed id, so an option whose deviceId has surrounding spaces won't
    // match.
    val option = state.deviceOptions.firstOrNull { it.deviceId == selectedId }
    val alias = option?.alias?.trim().orEmpty()
    return formatDeviceDisplayName(alias, selectedId)
}

internal fun formatThumbTime(timestampMs: Long): String {
    val formatter = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    // Negative timestamps are clamped to the epoch instead of being rejected, and the time is
    // shown in the default time zone.
    return formatter.format(Date(timestampMs.coerceAtLeast(0L)))
}

/**
 * Holds up to 128 entries, mapping a trimmed video path to its "mm:ss" text. The cache is shared
 * by every composition in the process.
 */
private val legacyPreviewVideoDurationCache = object : LruCache<String, String>(128) {}

/**
 * A non-blank name wins. Otherwise the last path segment is used, so " /a/b/clip.mp4/ " gives
 * "clip.mp4". Returns null when both are blank.
 */
fun buildLegacyPreviewDisplayName(name: String, path: String): String? {
    val normalizedName = name.trim()
    if (normalizedName.isNotBlank()) {
        return normalizedName
    }

    // Stripping trailing slashes keeps a path ending in '/' from producing an empty last segment.
    val normalizedPath = path.trim().trimEnd('/')
    if (normalizedPath.isBlank()) {
        return null
    }

    return normalizedPath
        .substringAfterLast('/')
        .trim()
        .takeIf { it.isNotBlank() }
}

fun buildLegacyPreviewMetaLine(timestampText: String?, durationText: String?): String? {
    val normalizedTimestamp = timestampText?.trim().orEmpty()
    val normalizedDuration = durationText?.trim().orEmpty()
    // Joins both parts when both are present, so "12:00:01" and "00:42" become "12:00:01 · 00:42".
    // Otherwise it returns whichever part is present, or null.
    return when {
        normalizedTimestamp.isNotBlank() && normalizedDuration.isNotBlank() -> {
            "$normalizedTimestamp · $normalizedDuration"
        }

        normalizedTimestamp.isNotBlank() -> normalizedTimestamp
        normalizedDuration.isNotBlank() -> normalizedDuration
        else -> null
    }
}

internal fun formatLegacyPreviewTimestamp(timestampMs: Long): String? {
    // Zero and negative values mean "unknown" here, unlike formatThumbTime, which clamps them.
    if (timestampMs <= 0L) {
        return null
    }

    return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        .format(Date(timestampMs))
}

@Composable
internal fun produceLegacyPreviewDurationText(
    item: PhotoItemUi?,
    defaultDurationText: String?,
): State<String?> {
    // The producer restarts whenever the path, source or default text changes. It starts at null,
    // so no duration shows until one is resolved.
    return produceState<String?>(
        initialValue = null,
        key1 = item?.path,
        key2 = item?.source,
        key3 = defaultDurationText,
    ) {
        if (item == null) {
            value = null
            return@produceState
        }

        val path = item.path.trim()
        if (path.isBlank() || !LocalMediaThumbnailCache.isVideo(path)) {
            value = null
            return@produceState
        }

        // A cache hit skips opening the retriever entirely.
        legacyPreviewVideoDurationCache.get(path)?.let { cachedDurationText ->
            value = cachedDurationText
            return@produceState
        }

        // Reads the video length from the file metadata off the main thread.
        val actualDurationText = withContext(Dispatchers.IO) {
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(path)
                // Durations are truncated to whole seconds: 125500 ms becomes 125 s, shown as
                // "02:05". Minutes don't wrap at an hour, so 3725 s gives "62:05".
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.let { durationMs ->
                        val totalSeconds = durationMs / 1000L
                        String.format(Locale.US, "%02d:%02d", totalSeconds / 60L, totalSeconds % 60L)
                    }
            } catch (e: Exception) {
                null
            } finally {
                retriever.release()
            }
        }
        val resolvedDurationText = resolveLegacyPreviewDurationText(
            source = item.source,
            actualDurationText = actualDurationText,
            defaultDurationText = defaultDurationText,
        )

        // Only durations read from the file are cached. A default fallback isn't cached, so the
        // file is read again on the next run.
        resolvedDurationText?.takeIf { !actualDurationText.isNullOrBlank() }?.let { durationText ->
            legacyPreviewVideoDurationCache.put(path, durationText)
        }
        value = resolvedDurationText
    }
}

private fun resolveLegacyPreviewDurationText(
    source: PhotoMediaSource?,
    actualDurationText: String?,
    defaultDurationText: String?,
): String? {
    val normalizedActualDuration = actualDurationText?.trim().orEmpty()
    if (normalizedActualDuration.isNotBlank()) {
        return normalizedActualDuration
    }

    // Local items with unreadable metadata show no duration at all.
    return if (source == PhotoMediaSource.CloudDownload) {
        defaultDurationText
    } else {
        null
    }
}

@Preview
@Composable
private fun PhotosLegacyScreenPreview() {
    LookCamComposeTheme {
        val uiState = PhotosUiState(
            deviceOptions = listOf(
                PhotoDeviceOption(
                    deviceId = "Device_00000001",
                    alias = "LookDevice",
                ),
            ),
            selectedDeviceId = "Device_00000001",
            items = listOf(
                PhotoItemUi(
                    path = "/preview/camera-01.jpg",
                    source = PhotoMediaSource.CloudDownload,
                    name = "camera-01.jpg",
                    deviceId = "Device_00000001",
                ),
                PhotoItemUi(
                    path = "/preview/camera-02.mp4",
                    source = PhotoMediaSource.CloudDownload,
                    name = "camera-02.mp4",
                    deviceId = "Device_00000001",
                ),
            ),
        )
        // Ten empty lambdas fill the screen's remaining positional parameters.
        PhotosLegacyScreen(
            uiState,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }
}
