/*
 * Turns a flat photo list into display rows with day headers, formats thumbnail times, maps each
 * media source to a badge string, and previews the screen with default state. Grouping relies on
 * items already being ordered by day, since an unsorted list repeats headers.
 */
package com.pelvivio.look_cam.ui.photos

import com.pelvivio.look_cam.R
import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.pelvivio.look_cam.common.time.formatDateYyyyMmDd
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Inserts a date header before each run of items that share the same day.
internal fun buildPhotoDisplayItems(list: List<PhotoItemUi>): List<PhotoDisplayItem> {
    // Capacity allows roughly one header per six items.
    val out = ArrayList<PhotoDisplayItem>(list.size + list.size / 6)
    var currentDay: String? = null
    list.forEach { item ->
        val day = formatDateYyyyMmDd(item.lastModified.coerceAtLeast(0L))
        // Because currentDay starts null, the first item always gets a header, and an empty list
        // returns empty.
        if (day != currentDay) {
            out += PhotoDisplayItem.Header(stableKey = "header:$day", title = day)
            currentDay = day
        }
        out += PhotoDisplayItem.Media(item)
    }
    return out
}

internal fun formatThumbTime(timestampMs: Long): String {
    // A new formatter is built per call, so no SimpleDateFormat instance is shared.
    val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    return format.format(Date(timestampMs.coerceAtLeast(0L)))
}

internal fun sourceBadgeRes(source: PhotoMediaSource): Int =
    when (source) {
        PhotoMediaSource.LocalRecording -> R.string.media_source_badge_local_recording
        PhotoMediaSource.CloudDownload -> R.string.media_source_badge_cloud_download
        PhotoMediaSource.SdDownload -> R.string.media_source_badge_sd_download
    }

@Preview(showBackground = true)
@Composable
private fun PhotosScreenPreview() {
    LookCamComposeTheme {
        // Fifteen no-op lambdas fill the callback arguments.
        PhotosScreen(
            PhotosUiState(),
            {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {}, {},
        )
    }
}
