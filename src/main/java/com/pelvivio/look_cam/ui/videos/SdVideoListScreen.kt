/*
 * Lays out the SD card file list for one camera as a column. From top to bottom: a header with the
 * device picker and the edit toggle, an action row shown only in edit mode, the download summary
 * bar, and a refreshable area that fills the rest. That area shows a spinner overlay on a first
 * load, an error overlay with retry when loading fails with nothing listed, a message when the
 * list is settled but empty, and otherwise the cards. All flags and lists come from the state, and
 * every tap or paging request goes to a callback.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.text.asStringResourceOrEmpty
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.download.DownloadSummaryBar

/**
 * The SD card file list of the selected camera: device picker and edit actions on top, the
 * running downloads below them, then the pull-to-refresh list that loads the next page at its end.
 */
@Composable
internal fun SdVideoListScreen(
    state: SdVideoUiState,
    onOpenDeviceFilter: () -> Unit,
    onOpenDownloadCenterClick: () -> Unit,
    onCancelAllDownload: () -> Unit,
    onEditClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onVideoClick: (VideoItemUi) -> Unit,
    onVideoLongClick: (VideoItemUi) -> Unit,
    onCancelDownload: (VideoItemUi) -> Unit,
    onRetryLoadFourChannels: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The picker is disabled in edit mode. A blank device label falls back to the generic
            // select-device text.
            TextButton(onClick = onOpenDeviceFilter, enabled = !state.isEditMode, modifier = Modifier.weight(1f)) {
                Text(
                    text = state.selectedDeviceLabel.asStringResource()
                        .ifBlank { stringResource(R.string.media_filter_select_device) },
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
            // The toggle is hidden for an empty list but stays while editing, so edit mode can
            // still be left if the list empties during it.
            if (state.videos.isNotEmpty() || state.isEditMode) {
                TextButton(onClick = onEditClick) {
                    Text(stringResource(if (state.isEditMode) R.string.global_done else R.string.cloudsd_action_edit))
                }
            }
        }
        // These buttons only report the tap; which items are selected and whether an action
        // applies is decided by the caller.
        if (state.isEditMode) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
            ) {
                TextButton(onClick = onSelectAllClick) { Text(stringResource(R.string.media_select_all)) }
                TextButton(onClick = onPlaySelectedClick) { Text(stringResource(R.string.cloudsd_play)) }
                TextButton(onClick = onDownloadSelectedClick) { Text(stringResource(R.string.cloudsd_download)) }
                TextButton(onClick = onDeleteSelectedClick) { Text(stringResource(R.string.cloudsd_action_delete)) }
            }
        }
        DownloadSummaryBar(
            ui = state.downloadSummary,
            onOpenDownloadCenter = onOpenDownloadCenterClick,
            onCancelAll = onCancelAllDownload,
        )
        // The weight gives the refresh area all the height left under the header rows and the
        // summary bar.
        RefreshOverlayContainer(
            isRefreshing = state.isRefreshing,
            onRefresh = onRefresh,
            modifier = Modifier.weight(1f),
            loadingOverlay = if (state.isLoading && state.videos.isEmpty()) {
                { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
            } else {
                null
            },
            errorOverlay = if (state.isError && state.videos.isEmpty()) {
                {
                    // A blank error message falls back to the generic refresh-failed text, and the
                    // retry button calls onRetryLoadFourChannels.
                    SdVideoListMessage(
                        text = state.errorMessage.asStringResourceOrEmpty()
                            .ifBlank { stringResource(R.string.global_refresh_failed) },
                        actionText = stringResource(R.string.global_retry),
                        onAction = onRetryLoadFourChannels,
                    )
                }
            } else {
                null
            },
        ) {
            // Shown only when nothing is loading and nothing failed, so it never sits under an
            // overlay. With no device options the text points to the video page; otherwise it
            // reports that there are no files.
            if (state.videos.isEmpty() && !state.isLoading && !state.isError) {
                SdVideoListMessage(
                    text = stringResource(
                        if (state.deviceOptions.isEmpty()) R.string.global_no_device_go_video_page else R.string.global_no_file,
                    ),
                )
            } else {
                // Also reached with an empty list while loading or in error, which leaves an empty
                // LazyColumn under the overlay.
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keys are file paths, so each path must be unique in the list; LazyColumn
                    // rejects duplicate keys.
                    items(state.videos, key = { it.path }) { video ->
                        SdVideoItemCard(
                            item = video,
                            onClick = onVideoClick,
                            onLongClick = onVideoLongClick,
                            onCancelDownloadClick = onCancelDownload,
                        )
                    }
                    if (state.canLoadMore) {
                        // A fixed key keeps the footer's identity as new pages are appended above
                        // it.
                        item(key = "load-more") {
                            // Reaching the end of the list asks for the next page once per load.
                            LaunchedEffect(state.videos.size) {
                                // The effect restarts only when the list size changes. A page that
                                // adds items can trigger one more request, but a page that adds
                                // none does not. isLoadingMore is checked when the effect starts,
                                // so if a load is running at that moment, no request follows until
                                // the size changes again.
                                if (!state.isLoadingMore) onLoadMore()
                            }
                            Box(Modifier.fillMaxWidth().padding(8.dp), contentAlignment = Alignment.Center) {
                                CircularProgressIndicator()
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun SdVideoListMessage(text: String, actionText: String? = null, onAction: () -> Unit = {}) {
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(text = text, color = LookCamComposeColors.textSecondary, textAlign = TextAlign.Center)
        if (actionText != null) {
            Button(onClick = onAction, modifier = Modifier.padding(top = 12.dp)) { Text(actionText) }
        }
    }
}
