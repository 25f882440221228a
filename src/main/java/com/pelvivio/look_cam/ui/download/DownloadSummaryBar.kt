/*
 * Renders a compact, tappable summary row for the download queue, or nothing at all when no
 * summary is supplied. It derives a batch-position title, the primary task's name and a progress
 * value from DownloadSummaryUi, then lays out a status dot, a text column with an optional
 * progress bar, and a cancel-all button. Tapping the row calls onOpenDownloadCenter and the button
 * calls onCancelAll. No state is kept; every value is recomputed from ui on each recomposition.
 */
package com.pelvivio.look_cam.ui.download

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

/**
 * 任务摘要条：批次进度、当前任务名与小进度条，点击进入「下载中心」，右侧按钮可全部取消。
 */
@Composable
fun DownloadSummaryBar(
    ui: DownloadSummaryUi?,
    onOpenDownloadCenter: () -> Unit,
    onCancelAll: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Returning early emits no layout, so a null summary leaves no empty space and neither
    // callback can fire.
    if (ui == null) return
    val primaryTask = ui.primaryTask
    // The first number is the current item's position, one more than the completed count, and the
    // second is the batch size, which falls back to activeCount when there is no primary task. For
    // example, 2 completed in a batch of 5 gives 3 and 5. Both numbers are clamped to at least 1,
    // so a missing or empty batch reads as 1 of 1 rather than 0.
    val primaryTitle = stringResource(
        R.string.download_center_summary_progress_fraction,
        (ui.primaryBatchCompletedCount + 1).coerceAtLeast(1),
        (primaryTask?.batchTotal ?: ui.activeCount).coerceAtLeast(1)
    )
    // Only a Running or Queued task supplies a name; any other status or a null task yields an
    // empty string, which the check further down hides.
    val primaryName = when (primaryTask?.status) {
        DownloadTaskStatus.Running -> primaryTask.rawDisplayNameOrFallback()
        DownloadTaskStatus.Queued -> primaryTask.rawDisplayNameOrFallback()
        else -> ""
    }
    // isRunning gates both the progress value and the bar, so a queued task shows its name but no
    // bar.
    val isRunning = primaryTask?.status == DownloadTaskStatus.Running
    // 总大小未知时显示不确定进度条
    val indeterminate = isRunning && primaryTask.totalBytes <= 0L
    // When the task is not running, the fraction is 0 and unused, because the bar is not drawn.
    val fraction = if (isRunning) primaryTask.progressFraction() else 0f
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(LookCamComposeColors.surfaceContainerHigh)
            .clickable(onClick = onOpenDownloadCenter)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot's colour follows a priority order: running wins over queued, and anything else
        // falls back to the secondary text colour.
        Box(
            modifier = Modifier
                .size(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(
                    when {
                        ui.hasRunning -> LookCamComposeColors.themeBlue
                        ui.hasQueued -> LookCamComposeColors.themeBlueHighlight
                        else -> LookCamComposeColors.textSecondary
                    }
                )
        )
        // weight(1f) gives the text column all the width left after the dot and the button, so
        // long text is ellipsized rather than pushing the button off the row.
        Column(
            modifier = Modifier
                .weight(1f)
                .padding(start = 10.dp, end = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = primaryTitle,
                color = LookCamComposeColors.textPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = 16.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // The spacer sits inside the condition, so no gap is left when the name is hidden.
            if (primaryName.isNotBlank()) {
                Spacer(modifier = Modifier.height(3.dp))
                Text(
                    text = primaryName,
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 11.sp,
                    lineHeight = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (isRunning) {
                Spacer(modifier = Modifier.height(7.dp))
                if (indeterminate) {
                    // Omitting the progress lambda selects Material's continuously animating
                    // indeterminate indicator.
                    LinearProgressIndicator(
                        modifier = Modifier.fillMaxWidth(),
                        color = LookCamComposeColors.themeBlue,
                        trackColor = LookCamComposeColors.divider
                    )
                } else {
                    LinearProgressIndicator(
                        progress = { fraction },
                        modifier = Modifier.fillMaxWidth(),
                        color = LookCamComposeColors.themeBlue,
                        trackColor = LookCamComposeColors.divider
                    )
                }
            }
        }

        // A 999.dp corner radius turns the button into a pill shape at any height.
        OutlinedButton(
            onClick = onCancelAll,
            modifier = Modifier.heightIn(min = 32.dp),
            shape = RoundedCornerShape(999.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                containerColor = LookCamComposeColors.surface,
                contentColor = LookCamComposeColors.textSecondary
            ),
            border = BorderStroke(1.dp, LookCamComposeColors.divider),
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 0.dp)
        ) {
            Text("全部取消", fontSize = 12.sp)
        }
    }
}
