/*
 * Draws one log file row as a bordered card and builds the subtitle text it shows. The card holds
 * the file name in bold above a smaller subtitle, and each text is cut to one line with an
 * ellipsis. Tap and long press pass the bound row to the given callbacks. While the item is null,
 * clicks are disabled and both texts are empty. buildSubtitle joins the formatted last-modified
 * time and a short file size, clamping negative values to zero first.
 */
package com.pelvivio.look_cam.ui.more.logs

import android.content.Context
import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.common.time.formatDateTimeYyyyMmDdHhMmSs
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

@Composable
internal fun LogFileRowItem(
    item: LogFileRenderItem?,
    onClick: (LogFileRowUi) -> Unit,
    onLongClick: (LogFileRowUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 8.dp)
            .combinedClickable(
                enabled = item != null,
                onClick = { item?.row?.let(onClick) },
                onLongClick = { item?.row?.let(onLongClick) },
            ),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(horizontal = 16.dp, vertical = 8.dp),
        ) {
            Text(
                text = item?.row?.fileName.orEmpty(),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                color = LookCamComposeColors.textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Text(
                text = item?.subtitle.orEmpty(),
                modifier = Modifier.padding(top = 4.dp),
                fontSize = 12.sp,
                color = LookCamComposeColors.textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Preview of the empty, disabled state that a holder shows before bind or after recycling.
 */
@Preview
@Composable
private fun LogFileRowItemPreview() {
    LookCamComposeTheme {
        LogFileRowItem(
            item = null,
            onClick = {},
            onLongClick = {},
        )
    }
}

/**
 * Example: lastModifiedAtMs of -5 is formatted as 0, and sizeBytes of -1 is passed to
 * formatShortFileSize as 0. The time and size are joined by two spaces, a middle dot and two
 * spaces.
 */
internal fun buildSubtitle(context: Context, item: LogFileRowUi): String =
    formatDateTimeYyyyMmDdHhMmSs(item.lastModifiedAtMs.coerceAtLeast(0L)) +
        "  ·  " +
        Formatter.formatShortFileSize(context, item.sizeBytes.coerceAtLeast(0L))
