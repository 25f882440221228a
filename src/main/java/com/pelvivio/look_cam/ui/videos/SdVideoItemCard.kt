/*
 * Draws one camera file as a rounded card: an optional check box, a text column, and a trailing
 * action button. The column holds the name, a timestamp-and-size line, the download status label
 * and, while a download runs, an inline progress bar. The item's raw status is mapped once to a
 * visual status, which drives the label, its color, the progress bar and the button. Every tap
 * returns the whole item to the caller, and the card keeps no state of its own.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.download.DownloadInlineProgress
import com.pelvivio.look_cam.ui.download.DownloadTrailingActionButton
import com.pelvivio.look_cam.ui.download.downloadStatusColor
import com.pelvivio.look_cam.ui.download.downloadStatusLabel
import com.pelvivio.look_cam.ui.download.formatDownloadBytes
import com.pelvivio.look_cam.ui.download.toVisualStatus
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One camera file: name, time and size, its download status, the inline progress of an active
 * download with its cancel button, and the check box in edit mode.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun SdVideoItemCard(
    item: VideoItemUi,
    onClick: (VideoItemUi) -> Unit,
    onLongClick: (VideoItemUi) -> Unit,
    onCancelDownloadClick: (VideoItemUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Mapped once per composition so the label, color, progress and button all read the same
    // value.
    val status = item.status.toVisualStatus()
    // clip comes before background and the click handler, so both the fill and the ripple stay
    // inside the rounded corners. The handler comes before padding, so taps on the padding also
    // count.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LookCamComposeColors.surface)
            .combinedClickable(onClick = { onClick(item) }, onLongClick = { onLongClick(item) })
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (item.showSelection) {
            // Ticking the box reports a plain click, so toggling the selection is left to the
            // caller, which owns the selected flag.
            Checkbox(checked = item.selected, onCheckedChange = { onClick(item) })
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = item.name,
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // lastModified is formatted as epoch milliseconds in the device's time zone, joined by
            // a middle dot to the size text that formatDownloadBytes produces.
            Text(
                text = "${SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date(item.lastModified))} · ${formatDownloadBytes(item.sizeBytes)}",
                color = LookCamComposeColors.textSecondary,
                fontSize = 12.sp,
            )
            Text(text = downloadStatusLabel(status), color = downloadStatusColor(status), fontSize = 12.sp)
            if (item.showInlineProgress) {
                Spacer(modifier = Modifier.height(4.dp))
                // The percent is scaled to a fraction, e.g. 45 becomes 0.45f; nothing here clamps
                // values outside 0 to 100.
                DownloadInlineProgress(
                    status = status,
                    progressFraction = item.downloadProgressPercent / 100f,
                    progressIndeterminate = item.downloadProgressIndeterminate,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
        // This card never offers a download; cancel gets a handler only when the item allows it,
        // and null otherwise.
        DownloadTrailingActionButton(
            status = status,
            onDownloadClick = null,
            onCancelClick = if (item.showCancelAction) ({ onCancelDownloadClick(item) }) else null,
        )
    }
}
