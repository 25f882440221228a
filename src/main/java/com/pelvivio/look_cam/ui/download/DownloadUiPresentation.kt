/*
 * Converts three kinds of download status (download tasks, local video files and cloud files) into
 * one shared visual status, then turns that status into colors, a label, a thin progress bar and a
 * trailing action button for download rows in Compose. Callers first use the matching
 * toVisualStatus extension and then pass the result to the composables, which all branch on the
 * same enum. Files can only reach Ready, Queued, Running or Succeeded. Tasks can reach every value
 * except Ready, so Failed and Canceled come only from tasks.
 */
package com.pelvivio.look_cam.ui.download

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.cloud.files.CloudFileStatus
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.videos.VideoFileStatus

@Composable
fun downloadStatusColor(status: DownloadVisualStatus): Color = when (status) {
    DownloadVisualStatus.Ready -> LookCamComposeColors.textSecondary
    DownloadVisualStatus.Queued -> LookCamComposeColors.themeBlueHighlight
    DownloadVisualStatus.Running -> LookCamComposeColors.themeBlue
    DownloadVisualStatus.Succeeded -> LookCamComposeColors.themeBlue
    DownloadVisualStatus.Failed -> LookCamComposeColors.error
    DownloadVisualStatus.Canceled -> LookCamComposeColors.textSecondary
}

/**
 * The container color is the status color at 10% alpha, so Failed gives a faint error-tinted
 * background and Ready or Canceled give a faint secondary-text tint.
 */
@Composable
fun downloadStatusContainerColor(status: DownloadVisualStatus): Color =
    downloadStatusColor(status).copy(alpha = 0.10f)

@Composable
fun downloadStatusLabel(status: DownloadVisualStatus): String = stringResource(
    when (status) {
        DownloadVisualStatus.Ready -> R.string.cloudsd_status_ready_to_download
        DownloadVisualStatus.Queued -> R.string.cloudsd_status_queued
        DownloadVisualStatus.Running -> R.string.cloudsd_status_downloading
        DownloadVisualStatus.Succeeded -> R.string.cloudsd_status_downloaded
        DownloadVisualStatus.Failed -> R.string.download_center_status_failed
        DownloadVisualStatus.Canceled -> R.string.download_center_status_canceled
    }
)

/**
 * There is no task status that maps to Ready, so a row driven by a task never offers the download
 * button.
 */
fun DownloadTaskStatus.toVisualStatus(): DownloadVisualStatus = when (this) {
    DownloadTaskStatus.Queued -> DownloadVisualStatus.Queued
    DownloadTaskStatus.Running -> DownloadVisualStatus.Running
    DownloadTaskStatus.Succeeded -> DownloadVisualStatus.Succeeded
    DownloadTaskStatus.Failed -> DownloadVisualStatus.Failed
    DownloadTaskStatus.Canceled -> DownloadVisualStatus.Canceled
}

/**
 * Video file statuses map only to the first four visual states, so the Failed and Canceled colors
 * and labels never appear for them.
 */
fun VideoFileStatus.toVisualStatus(): DownloadVisualStatus = when (this) {
    VideoFileStatus.ReadyToDownload -> DownloadVisualStatus.Ready
    VideoFileStatus.Queued -> DownloadVisualStatus.Queued
    VideoFileStatus.Downloading -> DownloadVisualStatus.Running
    VideoFileStatus.Downloaded -> DownloadVisualStatus.Succeeded
}

fun CloudFileStatus.toVisualStatus(): DownloadVisualStatus = when (this) {
    CloudFileStatus.ReadyToDownload -> DownloadVisualStatus.Ready
    CloudFileStatus.Queued -> DownloadVisualStatus.Queued
    CloudFileStatus.Downloading -> DownloadVisualStatus.Running
    CloudFileStatus.Downloaded -> DownloadVisualStatus.Succeeded
}

@Composable
fun DownloadInlineProgress(
    status: DownloadVisualStatus,
    progressFraction: Float,
    progressIndeterminate: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only Queued and Running draw a bar; every other status emits nothing, so the row reserves no
    // height for it.
    if (status != DownloadVisualStatus.Queued && status != DownloadVisualStatus.Running) {
        return
    }
    val trackHeight = 3.dp
    val indicatorMod = modifier
        .height(trackHeight)
    // The else branch only makes the when exhaustive, because the early return leaves just Queued
    // and Running at this point.
    val highlight = when (status) {
        DownloadVisualStatus.Queued -> LookCamComposeColors.themeBlueHighlight
        DownloadVisualStatus.Running -> LookCamComposeColors.themeBlue
        else -> LookCamComposeColors.themeBlue
    }
    // Queued always shows the indeterminate animation, even when a fraction is supplied; Running
    // uses it only when the caller flags the progress as indeterminate.
    if (status == DownloadVisualStatus.Queued || progressIndeterminate) {
        LinearProgressIndicator(
            modifier = indicatorMod,
            color = highlight,
            trackColor = LookCamComposeColors.divider,
        )
    } else {
        // The lambda is remembered per progressFraction value and clamps it, so 1.3 draws a full
        // bar and -0.2 an empty one.
        LinearProgressIndicator(
            progress = remember<() -> Float>(progressFraction) { { progressFraction.coerceIn(0f, 1f) } },
            modifier = indicatorMod,
            color = highlight,
            trackColor = LookCamComposeColors.divider,
        )
    }
}

/**
 * 下载项尾部的共用动作按钮：
 * - [status] 为 [DownloadVisualStatus.Ready] 且提供 [onDownloadClick] → 下载图标；
 * - [DownloadVisualStatus.Queued] / [DownloadVisualStatus.Running] 且提供 [onCancelClick] → 取消图标，底色为与状态配色一致的半透明圆角底；
 * - 其他情况仅占位同尺寸的空白区域。
 */
@Composable
fun DownloadTrailingActionButton(
    status: DownloadVisualStatus,
    onDownloadClick: (() -> Unit)?,
    onCancelClick: (() -> Unit)?,
    modifier: Modifier = Modifier,
) {
    // The two flags can never both be true, because they need different statuses; a missing
    // callback hides its button even when the status fits.
    val showDownload = status == DownloadVisualStatus.Ready && onDownloadClick != null
    val showCancel = (status == DownloadVisualStatus.Queued || status == DownloadVisualStatus.Running) &&
        onCancelClick != null
    if (!showDownload && !showCancel) {
        // The blank box keeps the same 44dp footprint, so the row layout does not shift when the
        // button disappears.
        Box(modifier = modifier.size(44.dp))
        return
    }
    // Ready uses the theme blue at 90% alpha; else only completes the when, since Succeeded,
    // Failed and Canceled returned above.
    val tintColor = when (status) {
        DownloadVisualStatus.Ready -> LookCamComposeColors.themeBlue.copy(alpha = 0.9f)
        DownloadVisualStatus.Queued -> LookCamComposeColors.themeBlueHighlight
        DownloadVisualStatus.Running -> LookCamComposeColors.themeBlue
        else -> LookCamComposeColors.themeBlue
    }
    // Ready gets a transparent background, so only the cancel button shows the tinted rounded
    // square.
    val circleBg = when (status) {
        DownloadVisualStatus.Queued -> LookCamComposeColors.themeBlueHighlight.copy(alpha = 0.10f)
        DownloadVisualStatus.Running -> LookCamComposeColors.themeBlue.copy(alpha = 0.10f)
        else -> Color.Transparent
    }
    // When showDownload is false here, showCancel must be true, so the close icon and the cancel
    // description are the only alternative.
    val iconPainter = painterResource(if (showDownload) R.drawable.ic_cloudsd_download else R.drawable.ic_close)
    val contentDescriptionText = stringResource(
        if (showDownload) R.string.cloudsd_download else R.string.cloudsd_download_cancel_action
    )
    val actionColors = IconButtonDefaults.iconButtonColors(
        contentColor = tintColor,
    )
    // The click lambda is rebuilt only when the branch or either callback changes, and it
    // dispatches on the same showDownload flag as the icon.
    IconButton(
        onClick = remember(showDownload, onDownloadClick, onCancelClick) {
            {
                if (showDownload) {
                    onDownloadClick?.invoke()
                } else {
                    onCancelClick?.invoke()
                }
            }
        },
        modifier = modifier
            .size(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(circleBg),
        colors = actionColors,
    ) {
        // The download icon is drawn at 24dp and the close icon at 20dp, both inside the fixed
        // 44dp button.
        Icon(
            painter = iconPainter,
            contentDescription = contentDescriptionText,
            modifier = Modifier.size(if (showDownload) 24.dp else 20.dp),
        )
    }
}
