/*
 * Groups composable lambdas that the cloud files screen can pass into its slots, plus a sample
 * screen built from fixed data. Most have an explicit function type, some with a receiver scope
 * (RowScope, BoxScope, LazyItemScope), so each fits only a slot that supplies that receiver. None
 * of them hold state. Their text and icons come from string and drawable resources that are
 * resolved during composition.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors

object CloudFilesScreenComposables {

    /**
     * Draws the date toolbar icon at 24 dp, and its content description comes from a string
     * resource so accessibility services can announce it.
     */
    val dateIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(R.drawable.ic_toolbar_date),
            contentDescription = stringResource(R.string.cloud_files_date_action),
            modifier = Modifier.size(24.dp)
        )
    }

    /**
     * The edit icon is drawn at 20 dp, smaller than the 24 dp date icon.
     */
    val editIcon: @Composable () -> Unit = @Composable {
        Icon(
            painter = painterResource(R.drawable.ic_edit),
            contentDescription = stringResource(R.string.cloudsd_action_edit),
            modifier = Modifier.size(20.dp)
        )
    }

    /**
     * The RowScope receiver means this can only be invoked where a RowScope is in scope, such as
     * the content slot of a Material button.
     */
    val doneButtonText: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        @Composable {
            Text(
                text = stringResource(R.string.global_done),
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold
            )
        }

    /**
     * These two lambdas only forward to CloudFilesEmpty and CloudFilesLoading, so callers can pass
     * them as slot values without wrapping them.
     */
    val emptyContent: @Composable () -> Unit = @Composable {
        CloudFilesEmpty()
    }

    val loadingContent: @Composable () -> Unit = @Composable {
        CloudFilesLoading()
    }

    /**
     * The body is empty, so any slot given this lambda draws no refresh panel content.
     */
    val refreshPanelContent: @Composable BoxScope.() -> Unit = @Composable {}

    /**
     * Places a small spinner and a loading label side by side, centred across the full width with
     * 12 dp of vertical padding, and the LazyItemScope receiver lets it serve as a lazy list item.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = @Composable {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 12.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // No progress value is passed, so the 18 dp indicator with its 2 dp stroke spins
            // indefinitely.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                strokeWidth = 2.dp
            )
            // The label string comes from the base module's R class rather than the app's, and it
            // sits 8 dp after the spinner.
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                modifier = Modifier.padding(start = 8.dp),
                color = LookCamComposeColors.textSecondary,
                fontSize = 12.sp
            )
        }
    }

    // Sample screen with one ready and one downloading file.
    val previewScreen = @Composable {
        // The second item has sizeBytes = 0, so the sample also shows a zero size. The
        // callbacks do nothing.
        CloudFilesScreen(
            state = CloudFilesUiState(
                day = "2026-05-08",
                isLoading = false,
                items = listOf(
                    CloudFileItemUi(
                        fileId = 1,
                        name = "Cloud_2026-05-08_14-14.mp4",
                        lastModified = 1_778_240_400_000,
                        sizeBytes = 16_200_000,
                        status = CloudFileStatus.ReadyToDownload
                    ),
                    CloudFileItemUi(
                        fileId = 2,
                        name = "Cloud_2026-05-08_15-20.mp4",
                        lastModified = 1_778_244_000_000,
                        sizeBytes = 0,
                        status = CloudFileStatus.Downloading,
                        progressPercent = 36,
                        actionIsPause = true
                    )
                )
            ),
            onNavigateUp = {},
            onOpenDownloadCenterClick = {},
            onCancelAllDownloadsClick = {},
            onPickDayClick = {},
            onRefresh = {},
            onLoadMore = {},
            onItemClick = {},
            onItemLongClick = {},
            onActionClick = {},
            onEditClick = {},
            onDoneClick = {},
            onSelectAllClick = {},
            onPlaySelectedClick = {},
            onDownloadSelectedClick = {},
            onConvertSelectedClick = {},
            onShareSelectedClick = {},
            onSaveSelectedClick = {},
            onDeleteSelectedClick = {},
            onRetryClick = {}
        )
    }
}
