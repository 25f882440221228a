/*
 * Draws one cloud SD playback segment as a flat, bordered, tappable card, with the segment label
 * and a "play" link on a single row. Tapping the card hands the non-null segment back through
 * onClick. A null ui shows an empty label and turns clicking off.
 */
package com.pelvivio.look_cam.ui.cloud.playback

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * 云 SD 回放分段 Item。
 * - 细边框、无阴影的圆角卡片；
 * - 右侧 “播放” 链接文字（主题蓝），与标签**同一行**，整卡可点击。
 */
@Composable
fun CloudPlaybackSegmentItem(
    ui: CloudPlaybackSegmentUi?,
    onClick: (CloudPlaybackSegmentUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = RoundedCornerShape(8.dp)
    // The bottom padding comes before clickable in the chain, so the 10dp gap between stacked
    // items is spacing outside the tap area.
    Card(
        modifier = modifier
            .fillMaxWidth()
            .padding(bottom = 10.dp)
            .clickable(enabled = ui != null) {
                // enabled already blocks taps when ui is null; let still unwraps the value so
                // onClick gets a non-null segment.
                ui?.let(onClick)
            },
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
    ) {
        // The 48dp minimum height includes the 12dp padding, which keeps a short one-line row at a
        // usable tap height.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .sizeIn(minHeight = 48.dp)
                .padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the label all the width left after the play text is measured, so a
            // long label is cut with an ellipsis instead of pushing the link onto another line.
            Text(
                text = ui?.label.orEmpty(),
                modifier = Modifier.weight(1f),
                color = LookCamComposeColors.textPrimary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Text(
                text = stringResource(R.string.cloudsd_play),
                modifier = Modifier.padding(start = 12.dp),
                color = LookCamComposeColors.themeBlue,
                fontSize = 13.sp,
                maxLines = 1,
            )
        }
    }
}

/**
 * This is a design-time preview only; being private, nothing else can call it.
 */
@Preview(showBackground = true, backgroundColor = 0xFFE3E3E3)
@Composable
private fun CloudPlaybackSegmentItemPreview() {
    LookCamComposeTheme {
    }
}
