/*
 * Builds the video footer badge, resolves a video's duration text, and renders the photos screen's
 * empty, loading and error panels and selected-device label. A produced state reads a video's
 * actual duration off the main thread and passes it through resolveVideoDurationBadgeText. It
 * stores texts read from the media in a shared LRU cache, so later compositions for the same path
 * skip the read. buildVideoFooterBadgeText normalizes the time and duration texts before
 * PhotosVideoFooterBadges draws them.
 */
package com.pelvivio.look_cam.ui.photos

import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.widget.formatDeviceDisplayName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Resolved video duration badge texts, keyed by trimmed media path.
private val videoDurationCache = LruCache<String, String?>(512)

@Composable
internal fun PhotosVideoFooterBadges(
    timeText: String,
    durationText: String?,
    modifier: Modifier = Modifier
) {
    // Both texts are trimmed and a blank duration becomes null, so callers may pass raw or empty
    // durations.
    val badgeText = buildVideoFooterBadgeText(timeText, durationText)
    Box(
        modifier = modifier.background(Color(0x661A1A1A)),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = badgeText.timeText,
            modifier = Modifier
                .align(Alignment.CenterStart)
                .padding(start = 6.dp),
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            color = Color.White,
            maxLines = 1
        )
        // Time sits at the start and duration at the end of the same strip; with a null duration
        // only the time is drawn.
        badgeText.durationText?.let { duration ->
            Text(
                text = duration,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .padding(end = 6.dp),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                color = Color.White,
                maxLines = 1
            )
        }
    }
}

@Composable
internal fun produceVideoDurationText(
    item: PhotoItemUi,
    defaultDurationText: String
): State<String?> {
    // The producer restarts whenever path, source or default text changes, and the value starts at
    // null, so no duration shows until resolution finishes.
    return produceState<String?>(initialValue = null, item.path, item.source, defaultDurationText) {
        val key = item.path.trim()
        if (key.isBlank()) {
            value = null
            return@produceState
        }
        // A cache hit returns at once without touching the media file.
        val cached = videoDurationCache.get(key)
        if (cached != null) {
            value = cached
            return@produceState
        }
        // Reading the media runs on the IO dispatcher so composition is not blocked by file
        // access.
        val actualDuration = withContext(Dispatchers.IO) {
            readActualDurationText(key)
        }
        // With no actual duration, a cloud download still gets the default text, while other
        // sources get null.
        val result = resolveVideoDurationBadgeText(item.source, actualDuration, defaultDurationText)
        // LruCache rejects null values, so only texts read from the media are cached; a null or
        // default result is resolved again on the next composition.
        if (result != null && !actualDuration.isNullOrBlank()) {
            videoDurationCache.put(key, result)
        }
        value = result
    }
}

fun resolveVideoDurationBadgeText(
    source: PhotoMediaSource,
    actualDurationText: String?,
    defaultDurationText: String
): String? {
    val actualDuration = actualDurationText
        ?.trim()
        .orEmpty()
    // Examples: actual " 00:12 " with any source gives "00:12". Actual null with CloudDownload
    // gives the default text. Actual null with any other source gives null.
    return when {
        actualDuration.isNotBlank() -> actualDuration
        source == PhotoMediaSource.CloudDownload -> defaultDurationText
        else -> null
    }
}

fun buildVideoFooterBadgeText(
    timeText: String,
    durationText: String?
): VideoFooterBadgeText {
    val safeTimeText = timeText.trim()
    // Example: " 01:05 " gives "01:05", while "   " or null gives null.
    val safeDuration = durationText
        ?.trim()
        ?.takeIf { it.isNotBlank() }
    return VideoFooterBadgeText(
        timeText = safeTimeText,
        durationText = safeDuration
    )
}

@Composable
internal fun PhotosEmpty(noDevice: Boolean, mode: AlbumMode) {
    // The trailing content lambda is empty, so the panel shows only its title, message and
    // illustration.
    RefreshStatePanel(
        title = stringResource(
            if (noDevice) R.string.global_no_device else R.string.global_no_file
        ),
        message = stringResource(
            if (noDevice) R.string.state_no_device_message else R.string.state_no_file_message
        ),
        illustrationType = when {
            // A missing device takes priority over the album mode, and any mode other than Photo
            // uses the video illustration.
            noDevice -> RefreshStateIllustration.DeviceEmpty
            mode == AlbumMode.Photo -> RefreshStateIllustration.PhotoEmpty
            else -> RefreshStateIllustration.VideoEmpty
        }
    ) {
    }
}

@Composable
internal fun PhotosLoading() {
    RefreshLoadingState()
}

@Composable
internal fun PhotosError(
    message: String,
    onRetryClick: () -> Unit,
    allowNetworkIllustration: Boolean
) {
    // A blank message falls back to the base load-failed string, so the error panel never shows
    // empty text.
    RefreshErrorState(
        message = message.ifBlank { stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed) },
        onRetryClick = onRetryClick,
        allowNetworkIllustration = allowNetworkIllustration
    )
}

/**
 * Returns null when no device is selected or its id is only whitespace.
 */
internal fun selectedDeviceLabel(state: PhotosUiState): String? {
    val selectedId = state.selectedDeviceId
        ?.trim()
        .orEmpty()
    if (selectedId.isBlank()) return null
    // The alias is matched against the trimmed id. A device absent from the options yields an
    // empty alias, which is still passed to formatDeviceDisplayName along with the id.
    val selectedAlias = state.deviceOptions
        .firstOrNull { it.deviceId == selectedId }
        ?.alias
        ?.trim()
        .orEmpty()
    return formatDeviceDisplayName(selectedAlias, selectedId)
}
