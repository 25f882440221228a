/*
 * Shows one day of cloud recordings, or of recordings already stored on the device in local mode,
 * as a scrolling list of cards. Around the list sit a top bar, a download summary bar in remote
 * mode, refresh, loading, error and empty overlays, and a bottom action bar in edit mode. All
 * state arrives in CloudFilesUiState and every user action leaves through a callback; the only
 * state kept here is the scroll position, a paging guard and the loaded thumbnails. Which edit
 * actions appear is worked out from the current selection, and in remote mode that selection is
 * first sorted into a RemoteCloudFilesSelectionMode.
 */
package com.pelvivio.look_cam.ui.cloud.files

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.time.utcTimeZone
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState
import com.pelvivio.look_cam.ui.common.RefreshErrorState
import com.pelvivio.look_cam.ui.common.RefreshLoadingState
import com.pelvivio.look_cam.ui.common.RefreshOverlayContainer
import com.pelvivio.look_cam.ui.common.RefreshStateBody
import com.pelvivio.look_cam.ui.common.RefreshStateIllustration
import com.pelvivio.look_cam.ui.common.RefreshStatePanel
import com.pelvivio.look_cam.ui.compose.component.EditAction
import com.pelvivio.look_cam.ui.compose.component.EditBottomActionBar
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamThumbnailCornerBadge
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme
import com.pelvivio.look_cam.ui.download.DownloadSummaryBar
import com.pelvivio.look_cam.ui.download.DownloadTrailingActionButton
import com.pelvivio.look_cam.ui.download.DownloadInlineProgress
import com.pelvivio.look_cam.ui.download.downloadStatusColor
import com.pelvivio.look_cam.ui.download.downloadStatusLabel
import com.pelvivio.look_cam.ui.download.formatDownloadBytes
import com.pelvivio.look_cam.ui.download.toVisualStatus
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CloudFilesScreen(
    state: CloudFilesUiState,
    onNavigateUp: () -> Unit,
    onOpenDownloadCenterClick: () -> Unit,
    onCancelAllDownloadsClick: () -> Unit,
    onPickDayClick: () -> Unit,
    onRefresh: () -> Unit,
    onLoadMore: () -> Unit,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    onEditClick: () -> Unit,
    onDoneClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onConvertSelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    onRetryClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Edit mode uses a fixed 100.dp. Otherwise the larger of the navigation bar and system gesture
    // bottom insets is used; for example, 48dp and 32dp give 48dp. The value only becomes extra
    // bottom content padding inside CloudFilesList.
    val bottomInset = if (state.isEditMode) {
        100.dp
    } else {
        maxOf(
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
        )
    }
    // Outside edit mode the day picker is always enabled in remote mode, but in local mode only
    // when at least one day is available. Edit mode disables it in both modes.
    val calendarEnabled = (!state.isLocalMode || state.availableDays.isNotEmpty()) && !state.isEditMode
    // Only items that show a checkbox count as selectable. For example, 5 items of which 4 show
    // selection and a selectedCount of 4 give allSelected true. Zero selectable items never count
    // as all selected, so the select-all action then shows the unchecked icon and the select-all
    // text.
    val editableItemCount = state.items.count { it.showSelection }
    val allSelected = editableItemCount > 0 && state.selectedCount == editableItemCount
    val remoteSelectionMode = remoteSelectionMode(state)
    // Decides whether the Edit button is enabled. In local mode any item is enough. In remote mode
    // an item counts when its localPath is non-blank, or when localPath is null and actionIsPause
    // is false; an empty or blank but non-null path never counts.
    val hasSelectableItems = if (state.isLocalMode) {
        state.items.isNotEmpty()
    } else {
        state.items.any { item ->
            item.localPath?.isNotBlank() ?: !item.actionIsPause
        }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The title shows the selection count in edit mode. It shows a localized all-dates label
        // only in local mode when day equals the "__all_dates__" marker, and the raw day string in
        // every other case.
        LookCamTopBar(
            title = if (state.isEditMode) {
                stringResource(R.string.cloud_files_selected_count, state.selectedCount)
            } else if (state.isLocalMode && state.day == "__all_dates__") {
                stringResource(R.string.cloud_files_all_dates)
            } else {
                state.day
            },
            onNavigateUp = onNavigateUp,
            navigationIconColor = LookCamComposeColors.themeBlue,
            actions = {
                if (state.isEditMode) {
                    TextButton(
                        onClick = onDoneClick,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = LookCamComposeColors.themeBlue
                        )
                    ) {
                        Text(text = stringResource(R.string.base_done))
                    }
                } else {
                    IconButton(
                        onClick = onPickDayClick,
                        enabled = calendarEnabled,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                            disabledContentColor = LookCamComposeColors.textSecondary.copy(alpha = 0.45f)
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.CalendarMonth,
                            contentDescription = stringResource(R.string.cloud_files_pick_day)
                        )
                    }
                    IconButton(
                        onClick = onEditClick,
                        enabled = hasSelectableItems,
                        colors = IconButtonDefaults.iconButtonColors(
                            contentColor = LookCamComposeColors.themeBlue,
                            disabledContentColor = LookCamComposeColors.themeBlue.copy(alpha = 0.45f)
                        )
                    ) {
                        Icon(
                            imageVector = Icons.Outlined.Edit,
                            contentDescription = stringResource(R.string.media_edit)
                        )
                    }
                }
            }
        )
        // The download summary bar with its open-center and cancel-all actions exists only in
        // remote mode.
        if (!state.isLocalMode) {
            DownloadSummaryBar(
                ui = state.downloadSummary,
                onOpenDownloadCenter = onOpenDownloadCenterClick,
                onCancelAll = onCancelAllDownloadsClick,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
            )
        }
        // weight(1f) gives the list area whatever height is left between the top section and the
        // edit bar.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .background(LookCamComposeColors.background),
            contentAlignment = Alignment.TopStart
        ) {
            // Pull-to-refresh is passed on only outside edit mode. The loading overlay shows
            // during a first load, or during a refresh that has no items yet, and never together
            // with an error; the error overlay replaces it whenever isError is set.
            RefreshOverlayContainer(
                isRefreshing = state.isRefreshing,
                onRefresh = {
                    if (!state.isEditMode) {
                        onRefresh()
                    }
                },
                loadingOverlay = if ((state.isLoading || (state.isRefreshing && state.items.isEmpty())) && !state.isError) {
                    { CloudFilesLoading() }
                } else {
                    null
                },
                errorOverlay = if (state.isError) {
                    {
                        CloudFilesError(
                            message = state.errorMessage?.asStringResource().orEmpty(),
                            onRetryClick = onRetryClick
                        )
                    }
                } else {
                    null
                }
            ) {
                // The empty panel appears only when nothing is loading, refreshing or failed and
                // the list is empty. During a refresh with no items the list is still composed,
                // empty, beneath the loading overlay.
                if (!state.isLoading && !state.isRefreshing && !state.isError && state.items.isEmpty()) {
                    RefreshStateBody {
                        CloudFilesEmpty()
                    }
                } else {
                    CloudFilesList(
                        state = state,
                        bottomInset = bottomInset,
                        onLoadMore = onLoadMore,
                        onItemClick = onItemClick,
                        onItemLongClick = onItemLongClick,
                        onActionClick = onActionClick
                    )
                }
            }
        }
        // Local and remote modes build their action lists differently. The remote list also
        // depends on the selection mode that was computed once above.
        if (state.isEditMode) {
            if (state.isLocalMode) {
                EditBottomActionBar(
                    actions = buildLocalCloudFilesEditActions(
                        state = state,
                        allSelected = allSelected,
                        onSelectAllClick = onSelectAllClick,
                        onPlaySelectedClick = onPlaySelectedClick,
                        onConvertSelectedClick = onConvertSelectedClick,
                        onShareSelectedClick = onShareSelectedClick,
                        onSaveSelectedClick = onSaveSelectedClick,
                        onDeleteSelectedClick = onDeleteSelectedClick
                    )
                )
            } else {
                EditBottomActionBar(
                    actions = buildRemoteCloudFilesEditActions(
                        state = state,
                        allSelected = allSelected,
                        remoteSelectionMode = remoteSelectionMode,
                        onSelectAllClick = onSelectAllClick,
                        onPlaySelectedClick = onPlaySelectedClick,
                        onDownloadSelectedClick = onDownloadSelectedClick,
                        onConvertSelectedClick = onConvertSelectedClick,
                        onShareSelectedClick = onShareSelectedClick,
                        onSaveSelectedClick = onSaveSelectedClick,
                        onDeleteSelectedClick = onDeleteSelectedClick
                    )
                )
            }
        }
    }
}

/**
 * Builds the local edit actions in a fixed order: select-all, then play, then either convert or
 * share and save, then delete. Play needs exactly one selected item. Convert wins when every
 * selected item is legacy and at least one of them still needs conversion. For example, two legacy
 * items, one converted and one not, give convert; two converted legacy items give share and save.
 * The function is composable only because it resolves string resources.
 */
@Composable
private fun buildLocalCloudFilesEditActions(
    state: CloudFilesUiState,
    allSelected: Boolean,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onConvertSelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
): List<EditAction> {
    return buildList {
        add(
            EditAction(
                id = "select_all",
                iconRes = if (allSelected) R.mipmap.check else R.mipmap.uncheck,
                text = stringResource(if (allSelected) R.string.media_unselect_all else R.string.media_select_all),
                onClick = onSelectAllClick
            )
        )
        // The selection is rebuilt from the items' selected flags, so play depends on that
        // filtered list and not on state.selectedCount. Delete, by contrast, is enabled from
        // selectedCount.
        val selection = localFileSelection(state)
        if (selection.items.size == 1) {
            add(
                EditAction(
                    id = "play",
                    iconRes = R.drawable.ic_play_overlay,
                    text = stringResource(R.string.playback_action_play),
                    enabled = true,
                    onClick = onPlaySelectedClick
                )
            )
        }
        // When convert is offered, share and save are left out for the same selection. When
        // neither branch applies, for example a mix of plain and unconverted legacy items, only
        // select-all and delete remain.
        if (selection.allLegacy && selection.hasConvertibleLegacy) {
            add(
                EditAction(
                    id = "convert",
                    iconRes = R.mipmap.icon_xia_def,
                    text = stringResource(R.string.cloud_files_convert_to_mp4),
                    enabled = true,
                    onClick = onConvertSelectedClick
                )
            )
        } else if (selection.allExportable) {
            add(
                EditAction(
                    id = "share",
                    iconRes = R.mipmap.btn_fen_def,
                    text = stringResource(R.string.media_share),
                    onClick = onShareSelectedClick
                )
            )
            add(
                EditAction(
                    id = "save",
                    iconRes = R.mipmap.icon_xia_def,
                    text = stringResource(R.string.photos_save_to_album),
                    onClick = onSaveSelectedClick
                )
            )
        }
        add(
            EditAction(
                id = "delete",
                iconRes = R.mipmap.btn_shan_def,
                text = stringResource(R.string.cloudsd_action_delete),
                enabled = state.selectedCount > 0,
                isDestructive = true,
                onClick = onDeleteSelectedClick
            )
        )
    }
}

/**
 * Builds the remote edit actions. Select-all is always first; the rest depends on the selection
 * mode. Mixed selections and no selection offer nothing beyond select-all, so download and the
 * file actions are never offered together.
 */
@Composable
private fun buildRemoteCloudFilesEditActions(
    state: CloudFilesUiState,
    allSelected: Boolean,
    remoteSelectionMode: RemoteCloudFilesSelectionMode,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onDownloadSelectedClick: () -> Unit,
    onConvertSelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
): List<EditAction> {
    return buildList {
        add(
            EditAction(
                id = "select_all",
                iconRes = if (allSelected) R.mipmap.check else R.mipmap.uncheck,
                text = stringResource(if (allSelected) R.string.media_unselect_all else R.string.media_select_all),
                onClick = onSelectAllClick
            )
        )
        when (remoteSelectionMode) {
            // Every selected item lacks a local file and none is queued or downloading, so only
            // download is offered. It is disabled while selectedCount is zero.
            RemoteCloudFilesSelectionMode.DownloadableOnly -> {
                add(
                    EditAction(
                        id = "download",
                        iconRes = R.drawable.ic_cloudsd_download,
                        text = stringResource(R.string.cloudsd_download),
                        enabled = state.selectedCount > 0,
                        onClick = onDownloadSelectedClick
                    )
                )
            }

            // Every selected item already has a local file, so the same play, convert, share, save
            // and delete rules as local mode apply.
            RemoteCloudFilesSelectionMode.LocalOnly -> {
                val selection = localFileSelection(state)
                if (selection.items.size == 1) {
                    add(
                        EditAction(
                            id = "play",
                            iconRes = R.drawable.ic_play_overlay,
                            text = stringResource(R.string.playback_action_play),
                            enabled = true,
                            onClick = onPlaySelectedClick
                        )
                    )
                }
                if (selection.allLegacy && selection.hasConvertibleLegacy) {
                    add(
                        EditAction(
                            id = "convert",
                            iconRes = R.mipmap.icon_xia_def,
                            text = stringResource(R.string.cloud_files_convert_to_mp4),
                            enabled = true,
                            onClick = onConvertSelectedClick
                        )
                    )
                } else if (selection.allExportable) {
                    add(
                        EditAction(
                            id = "share",
                            iconRes = R.mipmap.btn_fen_def,
                            text = stringResource(R.string.media_share),
                            onClick = onShareSelectedClick
                        )
                    )
                    add(
                        EditAction(
                            id = "save",
                            iconRes = R.mipmap.icon_xia_def,
                            text = stringResource(R.string.photos_save_to_album),
                            onClick = onSaveSelectedClick
                        )
                    )
                }
                add(
                    EditAction(
                        id = "delete",
                        iconRes = R.mipmap.btn_shan_def,
                        text = stringResource(R.string.cloudsd_action_delete),
                        enabled = state.selectedCount > 0,
                        isDestructive = true,
                        onClick = onDeleteSelectedClick
                    )
                )
            }

            RemoteCloudFilesSelectionMode.MixedSelectOnly,
            RemoteCloudFilesSelectionMode.None -> Unit
        }
    }
}

/**
 * Renders the cards plus an optional loading-more row, and asks for the next page when the user
 * nears the end. Paging is only ever requested in remote mode.
 */
@Composable
private fun CloudFilesList(
    state: CloudFilesUiState,
    bottomInset: Dp,
    onLoadMore: () -> Unit,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit
) {
    val listState = rememberLazyListState()
    // Holds the item count at which the last page was requested. -1 means no request has been made
    // since the end last came into view.
    val lastLoadMoreItemCount = remember { mutableIntStateOf(-1) }
    // Wrapping the check in derivedStateOf means readers are notified only when the true or false
    // answer flips, not on every scroll frame. For example, with 20 rows and a threshold of 3, a
    // last visible index of 17 gives true because 17 >= 17. totalItemsCount also counts the
    // loading-more row when it is present.
    val shouldLoadMore = remember {
        derivedStateOf {
            val layoutInfo = listState.layoutInfo
            val lastVisibleIndex = layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            layoutInfo.totalItemsCount > 0 &&
                lastVisibleIndex >= layoutInfo.totalItemsCount - LOAD_MORE_THRESHOLD
        }
    }

    // These keys restart the effect whenever the scroll condition or any paging-related flag
    // changes, so a request can fire as soon as a blocking flag clears.
    LaunchedEffect(
        shouldLoadMore.value,
        state.items.size,
        state.canLoadMore,
        state.isLoadingMore,
        state.isRefreshing,
        state.isLocalMode,
        state.isEditMode
    ) {
        // Scrolling away from the end clears the guard. Coming back to the end with the same item
        // count can then request again.
        if (!shouldLoadMore.value) {
            lastLoadMoreItemCount.intValue = -1
            return@LaunchedEffect
        }
        // No page is requested in local mode, when no more pages exist, while a page or refresh is
        // in flight, or during edit mode.
        if (state.isLocalMode || !state.canLoadMore || state.isLoadingMore || state.isRefreshing || state.isEditMode) {
            return@LaunchedEffect
        }
        // Stops repeat requests for the same count. For example, if a page load finishes with no
        // new items while the end is still visible, the effect reruns but does not call onLoadMore
        // again.
        if (lastLoadMoreItemCount.intValue == state.items.size) {
            return@LaunchedEffect
        }
        lastLoadMoreItemCount.intValue = state.items.size
        onLoadMore()
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .background(LookCamComposeColors.surface),
        state = listState,
        contentPadding = PaddingValues(
            start = 12.dp,
            end = 12.dp,
            top = 12.dp,
            bottom = 12.dp + bottomInset
        ),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        val items = state.items
        // LazyColumn requires keys to be unique, so itemKey must differ across all items. The keys
        // also let a card keep its remembered thumbnail state when rows move.
        items(
            count = items.size,
            key = { index -> items[index].itemKey },
            contentType = { "cloud_file_item" }
        ) { index ->
            val item = items[index]
            CloudFileItemCard(
                item = item,
                onItemClick = onItemClick,
                onItemLongClick = onItemLongClick,
                onActionClick = onActionClick
            )
        }
        // The spinner row is appended after the last card while a page loads, which adds one to
        // totalItemsCount.
        if (state.isLoadingMore) {
            item(
                key = "loading_more",
                contentType = "loading_more"
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    contentAlignment = Alignment.Center
                ) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(24.dp),
                        color = LookCamComposeColors.themeBlue,
                        strokeWidth = 2.dp
                    )
                }
            }
        }
    }
}

/**
 * Lays out one row as the thumbnail, a text column of name, status, time, an optional warning and
 * optional progress, and then a trailing control. Taps and long presses on the whole card go to
 * onItemClick and onItemLongClick with this item.
 */
@Composable
fun CloudFileItemCard(
    item: CloudFileItemUi,
    onItemClick: (CloudFileItemUi) -> Unit,
    onItemLongClick: (CloudFileItemUi) -> Unit,
    onActionClick: (CloudFileItemUi) -> Unit,
    modifier: Modifier = Modifier
) {
    LookCamInteractiveCard(
        onClick = { onItemClick(item) },
        onLongClick = { onItemLongClick(item) },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        containerColor = LookCamComposeColors.surfaceContainer,
        border = BorderStroke(1.dp, LookCamComposeColors.divider)
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 76.dp)
                .padding(8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CloudFileThumbnail(ui = item)
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(start = 12.dp, end = 4.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp, Alignment.CenterVertically)
            ) {
                Text(
                    text = item.name,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 17.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                // The status line colour follows the download status even for legacy items, whose
                // text shows conversion state instead.
                Text(
                    text = buildStatusText(item),
                    color = statusColor(item.status),
                    fontSize = 12.sp,
                    lineHeight = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1
                )
                Row(
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        modifier = Modifier.weight(1f),
                        text = buildTimeText(item),
                        color = LookCamComposeColors.textSecondary,
                        fontSize = 12.sp,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                    // A percent figure is shown only for a downloading item with determinate
                    // progress, the same condition that buildProgressText checks.
                    if (item.status == CloudFileStatus.Downloading && !item.progressIndeterminate) {
                        Text(
                            modifier = Modifier.padding(start = 8.dp),
                            text = buildProgressText(item),
                            color = LookCamComposeColors.themeBlue,
                            fontSize = 12.sp,
                            lineHeight = 14.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                }
                // The audio export warning, when present, may wrap to a second line, unlike the
                // other lines, which are clipped to one.
                item.audioExportWarning?.let { warning ->
                    Text(
                        text = warning.asStringResource(),
                        color = LookCamComposeColors.themeBlue,
                        fontSize = 11.sp,
                        lineHeight = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                // The inline bar appears for queued and downloading items. Queued items are always
                // indeterminate. The percent is clamped before scaling, so 150 becomes 1.0 and -5
                // becomes 0.0.
                if (item.status == CloudFileStatus.Queued || item.status == CloudFileStatus.Downloading) {
                    DownloadInlineProgress(
                        status = item.status.toVisualStatus(),
                        progressFraction = item.progressPercent.coerceIn(0, 100) / 100f,
                        progressIndeterminate = item.status == CloudFileStatus.Queued || item.progressIndeterminate,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 2.dp)
                    )
                }
            }
            // The checkbox has no change handler of its own, so taps reach the card's click
            // instead. The action button sends both cancel and download to onActionClick, and the
            // 44dp box keeps the text width the same when neither control is shown.
            if (item.showSelection) {
                Checkbox(
                    checked = item.selected,
                    onCheckedChange = null,
                    modifier = Modifier.size(44.dp)
                )
            } else if (item.showActionButton) {
                DownloadTrailingActionButton(
                    status = item.status.toVisualStatus(),
                    onCancelClick = { onActionClick(item) },
                    onDownloadClick = { onActionClick(item) }
                )
            } else {
                Box(modifier = Modifier.size(44.dp))
            }
        }
    }
}

/**
 * Shows a cached or freshly decoded bitmap of the local file when it has one, or else a
 * placeholder icon. A play overlay and a cloud-or-local badge are drawn on top.
 */
@Composable
private fun CloudFileThumbnail(ui: CloudFileItemUi) {
    // A null path becomes an empty string, so the blank checks below cover both null and
    // whitespace.
    val localPath = ui.localPath?.trim().orEmpty()
    val density = LocalDensity.current
    // The requested decode size is the on-screen box size converted to pixels for the current
    // density, so the cache is looked up per density.
    val thumbnailWidthPx = with(density) { 96.dp.roundToPx() }
    val thumbnailHeightPx = with(density) { 64.dp.roundToPx() }
    val supportsThumbnail = remember(localPath) { LocalMediaTypes.supportsThumbnail(localPath) }
    // The cache lookup reruns whenever the path, status, size, modification time or pixel size
    // changes. One example is a download finishing and changing status.
    val cachedThumbnail = remember(
        localPath,
        supportsThumbnail,
        ui.status,
        ui.sizeBytes,
        ui.lastModified,
        thumbnailWidthPx,
        thumbnailHeightPx
    ) {
        if (localPath.isBlank() || !supportsThumbnail) {
            null
        } else {
            LocalMediaThumbnailCache.getCached(
                path = localPath,
                reqWidth = thumbnailWidthPx,
                reqHeight = thumbnailHeightPx
            )
        }
    }
    // produceState only uses initialValue the first time it is composed. The producer therefore
    // resets value to cachedThumbnail when its keys change, so a bitmap from an earlier path or
    // state is not left showing.
    val thumbnail = produceState(
        initialValue = cachedThumbnail,
        localPath,
        supportsThumbnail,
        ui.status,
        ui.sizeBytes,
        ui.lastModified,
        thumbnailWidthPx,
        thumbnailHeightPx
    ) {
        value = cachedThumbnail
        // No decode runs when there is no usable path, the file type has no thumbnail support, or
        // the cache already supplied a bitmap.
        if (localPath.isBlank() || !supportsThumbnail || cachedThumbnail != null) {
            return@produceState
        }
        // Decoding runs on the IO dispatcher, off the main thread. A null result leaves the
        // placeholder icon in place.
        value = withContext(Dispatchers.IO) {
            loadThumbnailBitmap(
                localPath = localPath,
                thumbnailWidth = thumbnailWidthPx,
                thumbnailHeight = thumbnailHeightPx
            )
        }
    }.value

    Box(
        modifier = Modifier
            .width(96.dp)
            .height(64.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(LookCamComposeColors.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart
    ) {
        if (thumbnail != null) {
            Image(
                bitmap = thumbnail.asImageBitmap(),
                contentDescription = stringResource(R.string.cloud_manage_cloud_files),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            // Any non-blank path, including one whose type has no thumbnail support, gets the
            // downloaded icon; only items without a local path get the cloud icon.
            Image(
                painter = painterResource(
                    if (localPath.isNotBlank()) {
                        R.drawable.ic_cloud_manage_downloaded
                    } else {
                        R.drawable.ic_cloud_manage_files
                    }
                ),
                contentDescription = stringResource(R.string.cloud_manage_cloud_files),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit
            )
        }
        // The play overlay is drawn over every thumbnail and placeholder alike.
        Image(
            painter = painterResource(R.drawable.ic_play_overlay),
            contentDescription = null,
            modifier = Modifier
                .align(Alignment.Center)
                .size(28.dp)
        )
        // The badge text follows item.source, and the when covers both source values.
        LookCamThumbnailCornerBadge(
            text = stringResource(
                when (ui.source) {
                    CloudFileSource.Cloud -> R.string.media_source_badge_cloud
                    CloudFileSource.Local -> R.string.media_source_badge_local
                }
            ),
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp)
        )
    }
}

/**
 * Empty-list panel with a title, a message and the cloud illustration. Its trailing content block
 * is left empty.
 */
@Composable
internal fun CloudFilesEmpty() {
    RefreshStatePanel(
        title = stringResource(R.string.global_no_file),
        message = stringResource(R.string.state_cloud_files_empty_message),
        illustrationType = RefreshStateIllustration.CloudEmpty
    ) {
    }
}

/**
 * Full-area loading indicator, used as the refresh container's loading overlay.
 */
@Composable
internal fun CloudFilesLoading() {
    RefreshLoadingState()
}

/**
 * Error panel with a retry callback.
 */
@Composable
private fun CloudFilesError(
    message: String,
    onRetryClick: () -> Unit
) {
    // A blank message, which includes a missing one since the caller passes orEmpty(), falls back
    // to the generic load-failed string from the base module's resources.
    RefreshErrorState(
        message = message.ifBlank { stringResource(com.pelvivio.look_cam.base.R.string.base_error_load_failed) },
        onRetryClick = onRetryClick
    )
}

/**
 * Maps the item status through the shared download visual status, so the colours match the
 * download center.
 */
@Composable
private fun statusColor(status: CloudFileStatus): Color {
    return downloadStatusColor(status.toVisualStatus())
}

@Composable
private fun buildStatusText(ui: CloudFileItemUi): String {
    // Only a positive size is shown; zero or negative sizes drop the size part and leave just the
    // status. Size and status are joined by two spaces.
    val sizeText = ui.sizeBytes.takeIf { it > 0 }?.let(::formatDownloadBytes)
    // Legacy items show their conversion stage in place of the download status.
    val statusText = if (ui.isLegacyCsStream) {
        when (ui.legacyConversionState) {
            LegacyCloudConversionState.Converting -> stringResource(R.string.cloud_files_legacy_converting)
            LegacyCloudConversionState.Failed -> stringResource(R.string.cloud_files_legacy_conversion_failed)
            LegacyCloudConversionState.Ready -> stringResource(R.string.cloud_files_legacy_converted)
            LegacyCloudConversionState.NotRequested -> stringResource(R.string.cloud_files_legacy_format)
        }
    } else {
        downloadStatusLabel(ui.status.toVisualStatus())
    }
    return if (!sizeText.isNullOrBlank()) {
        "$sizeText  $statusText"
    } else {
        statusText
    }
}

/**
 * Formats lastModified, taken as epoch milliseconds, with the device's medium date format and time
 * format, both set to UTC. The shown time is therefore UTC, not the device's local zone.
 */
@Composable
private fun buildTimeText(ui: CloudFileItemUi): String {
    // Read so the text is recomposed when the resources change.
    LocalResources.current
    val context = LocalContext.current
    val date = Date(ui.lastModified)
    // Each call gets its own formatter instances, so setting the time zone here does not affect
    // other code.
    val datePart = android.text.format.DateFormat.getMediumDateFormat(context).apply {
        timeZone = CLOUD_UTC_TIME_ZONE
    }.format(date)
    val timePart = android.text.format.DateFormat.getTimeFormat(context).apply {
        timeZone = CLOUD_UTC_TIME_ZONE
    }.format(date)
    return "$datePart $timePart"
}

/**
 * Gives a whole-number percent such as "47%" for determinate downloads, clamped to 0 through 100.
 * Every other case returns an empty string.
 */
private fun buildProgressText(item: CloudFileItemUi): String {
    return if (item.status == CloudFileStatus.Downloading && !item.progressIndeterminate) {
        String.format(Locale.getDefault(), "%d%%", item.progressPercent.coerceIn(0, 100))
    } else {
        ""
    }
}

/**
 * Sorts a remote selection into four cases. None covers local mode, not editing, or nothing
 * selected. LocalOnly means every selected item has a local file. DownloadableOnly means none has
 * a local file and none is queued or downloading. MixedSelectOnly is anything else. For example,
 * one item with a file and one without gives MixedSelectOnly, and two without files where one is
 * queued also gives MixedSelectOnly.
 */
private fun remoteSelectionMode(state: CloudFilesUiState): RemoteCloudFilesSelectionMode {
    if (state.isLocalMode || !state.isEditMode || state.selectedCount <= 0) {
        return RemoteCloudFilesSelectionMode.None
    }
    // selectedCount can be positive while no item carries both flags. The filtered list is what
    // counts, so in that case the result is None.
    val selectedItems = state.items.filter { it.showSelection && it.selected }
    if (selectedItems.isEmpty()) {
        return RemoteCloudFilesSelectionMode.None
    }
    // A blank or empty path counts as missing here. An item with an empty path therefore blocks
    // LocalOnly.
    val hasMissingLocalFile = selectedItems.any { it.localPath.isNullOrBlank() }
    if (!hasMissingLocalFile) {
        return RemoteCloudFilesSelectionMode.LocalOnly
    }
    // Once some item lacks a file, any item that has a file, or that is already queued or
    // downloading, makes the selection mixed.
    val hasNonDownloadable = selectedItems.any {
        !it.localPath.isNullOrBlank() || it.status == CloudFileStatus.Queued || it.status == CloudFileStatus.Downloading
    }
    return if (hasNonDownloadable) {
        RemoteCloudFilesSelectionMode.MixedSelectOnly
    } else {
        RemoteCloudFilesSelectionMode.DownloadableOnly
    }
}

/**
 * Summarizes the selected, selectable items for the edit actions. An empty selection gives false
 * for every flag, so only select-all and delete remain.
 */
private fun localFileSelection(state: CloudFilesUiState): LocalFileSelection {
    val selectedItems = state.items.filter { it.showSelection && it.selected }
    val allItemsAreLegacy = selectedItems.isNotEmpty() && selectedItems.all { it.isLegacyCsStream }
    // Legacy items already being converted do not count as convertible. A selection whose only
    // unconverted legacy items are converting therefore gets neither convert nor, since they are
    // still not exportable, share and save.
    val hasConvertibleLegacy = selectedItems.any { item ->
        item.isLegacyCsStream &&
            item.convertedMp4Path.isNullOrBlank() &&
            item.legacyConversionState != LegacyCloudConversionState.Converting
    }
    // A selection is exportable when it is non-empty and holds no legacy item without a converted
    // MP4 path. Plain items and converted legacy items both qualify.
    val allItemsAreExportable = selectedItems.isNotEmpty() &&
        selectedItems.none { item ->
            item.isLegacyCsStream && item.convertedMp4Path.isNullOrBlank()
        }
    return LocalFileSelection(
        items = selectedItems,
        allLegacy = allItemsAreLegacy,
        hasConvertibleLegacy = hasConvertibleLegacy,
        allExportable = allItemsAreExportable
    )
}

/**
 * The number of rows from the end of the list, counting any loading-more row, at which the next
 * page is requested.
 */
private const val LOAD_MORE_THRESHOLD = 3
/**
 * The UTC zone is created once and shared by every date and time formatter in buildTimeText.
 */
private val CLOUD_UTC_TIME_ZONE: TimeZone = utcTimeZone()

/**
 * The preview wraps an empty body in the app theme and renders no screen content.
 */
@Preview(showBackground = true)
@Composable
private fun CloudFilesScreenPreview() {
    LookCamComposeTheme {
    }
}
