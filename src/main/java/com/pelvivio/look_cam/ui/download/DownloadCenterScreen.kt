/*
 * Renders the download center screen: a top bar, a two-way switch between active and history
 * tasks, history filter chips, and then either a lazy list of task cards or an empty-state
 * illustration, with a bottom action bar while editing. Everything shown is read from one
 * DownloadCenterUiState passed in, and every user action leaves through a callback, so the screen
 * keeps no state of its own beyond remembered thumbnail lookups. Each card takes its thumbnail
 * from a cache or decodes it on the IO dispatcher, then shows name, device, source and status
 * badges, and either progress or a failure message. The edit actions are rebuilt on each
 * composition from the state's selection mode and selected count.
 */
package com.pelvivio.look_cam.ui.download

import android.graphics.Bitmap
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.ui.common.RefreshStateBody
import com.pelvivio.look_cam.ui.compose.component.EditAction
import com.pelvivio.look_cam.ui.compose.component.EditBottomActionBar
import com.pelvivio.look_cam.ui.compose.component.LookCamFilterChoiceChip
import com.pelvivio.look_cam.ui.compose.component.LookCamInteractiveCard
import com.pelvivio.look_cam.ui.compose.component.LookCamSegmentedChoiceChip
import com.pelvivio.look_cam.ui.compose.component.LookCamTextBadge
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.text.asStringResource
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.media.preview.LocalMediaTypes
import com.pelvivio.look_cam.ui.media.thumbnail.LocalMediaThumbnailCache
import kotlin.comparisons.maxOf
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Stateless entry point: it only reads the given state and forwards clicks, so the caller must
 * feed back a new state for any tab, filter, selection or edit-mode change to show up.
 */
@Composable
fun DownloadCenterScreen(
    state: DownloadCenterUiState,
    onNavigateUp: () -> Unit,
    onSelectTab: (DownloadCenterTab) -> Unit,
    onSelectHistoryFilter: (DownloadCenterHistoryFilter) -> Unit,
    onTaskClick: (DownloadTaskUi) -> Unit,
    onTaskLongClick: (DownloadTaskUi) -> Unit,
    onEditClick: () -> Unit,
    onDoneClick: () -> Unit,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onRetrySelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    // In edit mode the list must clear the bottom action bar; otherwise only the system insets.
    val bottomListPadding = if (state.isEditMode) {
        // Fixed value used while editing; the list's content padding adds 10dp to it, so the last
        // card ends 110dp above the list's bottom edge.
        100.dp
    } else {
        // Takes the larger of the two bottom insets so the last card clears whichever is taller;
        // for example a 24dp navigation bar and a 32dp gesture inset give 32dp, and with the extra
        // 10dp the list gets 42dp of bottom padding.
        maxOf(
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding()
        )
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(LookCamComposeColors.background)
    ) {
        // In edit mode the title becomes the selected count formatted into a string resource, so
        // it updates as the selection changes; otherwise it is the fixed screen title.
        LookCamTopBar(
            title = if (state.isEditMode) {
                stringResource(R.string.download_center_selected_count, state.selectedCount)
            } else {
                stringResource(R.string.download_center_title)
            },
            onNavigateUp = onNavigateUp,
            navigationIconColor = LookCamComposeColors.themeBlue,
            actions = {
                if (state.selectedTab == DownloadCenterTab.History &&
                    (state.visibleTasks.isNotEmpty() || state.isEditMode)
                ) {
                    // The Edit/Done button exists only on the History tab, and only while there
                    // are visible tasks or edit mode is already on, so a user whose list becomes
                    // empty while editing can still leave edit mode.
                    TextButton(
                        onClick = { if (state.isEditMode) onDoneClick() else onEditClick() },
                        colors = ButtonDefaults.textButtonColors(contentColor = LookCamComposeColors.themeBlue)
                    ) {
                        Text(
                            text = stringResource(
                                if (state.isEditMode) {
                                    R.string.global_done
                                } else {
                                    R.string.cloudsd_action_edit
                                }
                            ),
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        )
        // weight(1f) gives this column all the height left after the top bar and, in edit mode,
        // the action bar that follows it in the outer column.
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .background(LookCamComposeColors.background)
        ) {
            // The whole state is passed so the tab chips can show the active and history counts,
            // which are shown whichever tab is selected.
            DownloadCenterTabs(
                state = state,
                tab = state.selectedTab,
                onSelectTab = onSelectTab,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp)
            )
            // Filter chips appear only on the History tab; the Active tab goes straight from the
            // tabs to the list.
            if (state.selectedTab == DownloadCenterTab.History) {
                DownloadCenterHistoryFilters(
                    state = state,
                    filter = state.historyFilter,
                    onSelectFilter = onSelectHistoryFilter,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)
                )
            }
            // Only visibleTasks decides between list and empty state; the empty message depends on
            // the tab alone, so an empty filtered History view shows the general history message.
            if (state.visibleTasks.isEmpty()) {
                RefreshStateBody(
                    modifier = Modifier.weight(1f),
                    containerColor = LookCamComposeColors.background,
                    contentPadding = PaddingValues(horizontal = 28.dp)
                ) {
                    DownloadCenterEmptyState(tab = state.selectedTab)
                }
            } else {
                // weight(1f) lets the list take the remaining height of the inner column and
                // scroll within it instead of pushing the action bar off screen.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    contentPadding = PaddingValues(
                        start = 16.dp,
                        top = 10.dp,
                        end = 16.dp,
                        bottom = bottomListPadding + 10.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Keying by taskId keeps each card's remembered thumbnail state with its task
                    // when the list is reordered or filtered; LazyColumn requires these keys to be
                    // unique, so two tasks with the same id would make it throw.
                    items(
                        items = state.visibleTasks,
                        key = { item -> item.taskId }
                    ) { item ->
                        DownloadTaskCard(
                            ui = item,
                            onTaskClick = onTaskClick,
                            onTaskLongClick = onTaskLongClick
                        )
                    }
                }
            }
        }
        // The action bar is composed only while editing, and its actions are recomputed on each
        // composition from the current selection.
        if (state.isEditMode) {
            EditBottomActionBar(
                actions = buildDownloadCenterEditActions(
                    state = state,
                    onSelectAllClick = onSelectAllClick,
                    onPlaySelectedClick = onPlaySelectedClick,
                    onShareSelectedClick = onShareSelectedClick,
                    onSaveSelectedClick = onSaveSelectedClick,
                    onRetrySelectedClick = onRetrySelectedClick,
                    onDeleteSelectedClick = onDeleteSelectedClick
                )
            )
        }
    }
}

/**
 * Draws the two tabs as equal-width chips inside a rounded card; the selected chip is the one
 * whose tab equals the given tab.
 */
@Composable
private fun DownloadCenterTabs(
    state: DownloadCenterUiState,
    tab: DownloadCenterTab,
    onSelectTab: (DownloadCenterTab) -> Unit,
    modifier: Modifier = Modifier
) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 44.dp),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = LookCamComposeColors.surfaceContainerHigh),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
    ) {
        Row(
            modifier = Modifier.padding(3.dp),
            horizontalArrangement = Arrangement.spacedBy(3.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The Active chip always shows state.activeCount, even when the History tab is open.
            DownloadCenterTabChip(
                title = stringResource(R.string.download_center_tab_active),
                count = state.activeCount,
                selected = tab == DownloadCenterTab.Active,
                onClick = { onSelectTab(DownloadCenterTab.Active) },
                modifier = Modifier.weight(1f)
            )
            // Selecting a tab only calls onSelectTab; the highlight changes once the caller passes
            // back a state with the new selectedTab.
            DownloadCenterTabChip(
                title = stringResource(R.string.download_center_tab_history),
                count = state.historyCount,
                selected = tab == DownloadCenterTab.History,
                onClick = { onSelectTab(DownloadCenterTab.History) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Thin pass-through that keeps the tab chips' look in one place.
 */
@Composable
private fun DownloadCenterTabChip(
    title: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    LookCamSegmentedChoiceChip(
        title = title,
        count = count,
        selected = selected,
        onClick = onClick,
        modifier = modifier
    )
}

/**
 * Lays out one chip per DownloadCenterHistoryFilter entry in declaration order, each given an
 * equal share of the row's width.
 */
@Composable
private fun DownloadCenterHistoryFilters(
    state: DownloadCenterUiState,
    filter: DownloadCenterHistoryFilter,
    onSelectFilter: (DownloadCenterHistoryFilter) -> Unit,
    modifier: Modifier = Modifier
) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top
    ) {
        DownloadCenterHistoryFilter.entries.forEach { item ->
            val label = stringResource(item.labelRes())
            // This when is an expression over the enum, so it must cover every entry; adding a new
            // filter entry fails to compile until a count is chosen for it here.
            val count = when (item) {
                DownloadCenterHistoryFilter.All -> state.historyCount
                DownloadCenterHistoryFilter.Completed -> state.completedHistoryCount
                DownloadCenterHistoryFilter.Failed -> state.failedHistoryCount
                DownloadCenterHistoryFilter.Canceled -> state.canceledHistoryCount
            }
            // A chip is marked selected only when its entry equals the current filter, so exactly
            // one chip is highlighted.
            DownloadCenterFilterChip(
                title = label,
                count = count,
                selected = filter == item,
                onClick = { onSelectFilter(item) },
                modifier = Modifier.weight(1f)
            )
        }
    }
}

/**
 * Thin pass-through that keeps the filter chips' look in one place.
 */
@Composable
private fun DownloadCenterFilterChip(
    title: String,
    count: Int,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    LookCamFilterChoiceChip(
        title = title,
        count = count,
        selected = selected,
        onClick = onClick,
        modifier = modifier
    )
}

/**
 * One row per task: thumbnail, text and badges, and an optional selection checkbox; both click
 * kinds pass this exact ui instance back, leaving the caller to decide whether a tap opens the
 * task or toggles its selection.
 */
@Composable
internal fun DownloadTaskCard(
    ui: DownloadTaskUi,
    onTaskClick: (DownloadTaskUi) -> Unit,
    onTaskLongClick: (DownloadTaskUi) -> Unit
) {
    LookCamInteractiveCard(
        onClick = { onTaskClick(ui) },
        onLongClick = { onTaskLongClick(ui) },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        containerColor = LookCamComposeColors.surface,
        border = BorderStroke(1.dp, LookCamComposeColors.divider.copy(alpha = 0.7f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp)
    ) {
        Row(
            modifier = Modifier.padding(12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 92x68dp thumbnail on the left; the text column takes whatever width is left.
            DownloadTaskThumbnail(ui = ui)
            Spacer(modifier = Modifier.width(12.dp))
            // weight(1f) lets the text column shrink before the thumbnail or checkbox does, and
            // the 78dp minimum height keeps cards of equal height when a task has no progress or
            // failure line.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .heightIn(min = 78.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.Start
            ) {
                // Name is kept to one ellipsized line so long file names do not change the card
                // height.
                Text(
                    text = ui.rawDisplayNameOrFallback(),
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    lineHeight = 19.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(5.dp))
                // Falls back from display name to device id to "-" when each is blank; for example
                // a blank name and id "cam01" show "cam01", and both blank show "-".
                val deviceName = ui.deviceDisplayName.ifBlank { ui.deviceId.ifBlank { "-" } }
                Text(
                    text = stringResource(R.string.download_center_meta_device_format, deviceName),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    lineHeight = 16.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                Spacer(modifier = Modifier.height(7.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Source badge and status pill always appear; the status label comes from the
                    // visual status mapping, not the raw status.
                    DownloadSourceBadge(
                        label = stringResource(ui.sourceType.labelRes()),
                        type = ui.sourceType
                    )
                    DownloadStatusPill(
                        status = ui.status,
                        label = downloadStatusLabel(ui.status.toVisualStatus())
                    )
                    // The size pill needs a known total (more than 0 bytes) and is left out for a
                    // running task, which shows its progress line below instead.
                    if (ui.totalBytes > 0L && ui.status != DownloadTaskStatus.Running) {
                        DownloadInfoPill(label = formatDownloadBytes(ui.totalBytes))
                    }
                }
                // Adds a progress block for running or queued tasks, or a failure line, below the
                // badges.
                DownloadTaskProgressOrFailure(ui = ui)
            }
            // The checkbox appears only when the item asks for selection; with onCheckedChange
            // null it is not clickable itself and only reflects ui.selected, so selection changes
            // go through the card's click callbacks.
            if (ui.showSelection) {
                Spacer(modifier = Modifier.width(8.dp))
                Checkbox(
                    checked = ui.selected,
                    onCheckedChange = null,
                    modifier = Modifier.size(44.dp)
                )
            }
        }
    }
}

/**
 * Resolves a bitmap for the task's local file in two steps, a synchronous cache read and then an
 * IO decode, and shows either the bitmap or a drawn placeholder, with a play badge on finished
 * files.
 */
@Composable
private fun DownloadTaskThumbnail(
    ui: DownloadTaskUi,
    modifier: Modifier = Modifier
) {
    // A null path becomes the empty string, and surrounding spaces are trimmed before any lookup,
    // so a path of only spaces counts as blank.
    val localPath = ui.localPath?.trim().orEmpty()
    val density = LocalDensity.current
    // Pixel sizes follow the display density; at a density of 2.625, 92dp rounds to 242px and 68dp
    // to 179px, and these sizes are part of the cache lookup and the decode request.
    val widthPx = with(density) { 92.dp.roundToPx() }
    val heightPx = with(density) { 68.dp.roundToPx() }
    // Remembered per path so the type check is not repeated on each recomposition of the same
    // card.
    val supportsThumbnail = remember(localPath) { LocalMediaTypes.supportsThumbnail(localPath) }
    // Keys include status and updatedAt so a task that finishes or changes looks up the cache
    // again instead of keeping a stale null or an old bitmap.
    val immediateBitmap = remember(
        localPath,
        supportsThumbnail,
        ui.status,
        ui.updatedAt,
        widthPx,
        heightPx
    ) {
        if (localPath.isBlank() || !supportsThumbnail) {
            null
        } else {
            // Synchronous cache read on the composition thread; a null result leaves the decode to
            // the produceState block below.
            LocalMediaThumbnailCache.getCached(localPath, widthPx, heightPx)
        }
    }
    // Loads the thumbnail off the main thread when the cache has none yet.
    val bitmapState = produceState<Bitmap?>(
        immediateBitmap,
        localPath,
        supportsThumbnail,
        ui.status,
        ui.updatedAt,
        widthPx,
        heightPx
    ) {
        // The IO load runs only for a non-blank path with thumbnail support and no cached bitmap.
        // Otherwise the state takes the cached bitmap, or null, and no load runs.
        if (localPath.isBlank() || !supportsThumbnail || immediateBitmap != null) {
            value = immediateBitmap
            // Returning early also replaces any earlier value with the current cached bitmap or
            // null when the path becomes blank or unsupported.
            return@produceState
        }
        // The decode runs on the IO dispatcher, and a null result keeps the placeholder showing;
        // when a key changes the running load is cancelled and a new one starts.
        value = withContext(Dispatchers.IO) {
            decodeDownloadThumbnail(localPath, widthPx, heightPx)
        }
    }
    // The box size matches the pixel size requested above, so a cropped bitmap fills it without
    // further scaling against a different target.
    Box(
        modifier = modifier
            .width(92.dp)
            .height(68.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(LookCamComposeColors.surfaceContainerHigh),
        contentAlignment = Alignment.TopStart
    ) {
        val bitmap = bitmapState.value
        // Until a bitmap arrives, or when none can be made, the placeholder is drawn in its place.
        if (bitmap != null) {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.download_center_thumbnail_content_description),
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        } else {
            DownloadTaskThumbnailPlaceholder(
                type = ui.sourceType,
                status = ui.status,
                modifier = Modifier.fillMaxSize()
            )
        }
        // The play badge needs a succeeded task and a non-blank path, not a loaded bitmap, so it
        // can also sit on top of the placeholder.
        if (ui.status == DownloadTaskStatus.Succeeded && localPath.isNotBlank()) {
            DownloadTaskPlayOverlay(
                modifier = Modifier.align(Alignment.Center)
            )
        }
    }
}

/**
 * A failed status takes the error color first; otherwise the accent depends on source type, so a
 * failed cloud task is drawn in the error color, not blue.
 */
@Composable
private fun DownloadTaskThumbnailPlaceholder(
    type: DownloadSourceType,
    status: DownloadTaskStatus,
    modifier: Modifier = Modifier
) {
    val accent = when {
        status == DownloadTaskStatus.Failed -> LookCamComposeColors.error
        type == DownloadSourceType.Cloud -> LookCamComposeColors.themeBlue
        else -> LookCamComposeColors.themeBlueHighlight
    }
    // Draws a faint tinted background, a white 48x40dp frame whose top-left at (22,14) puts its
    // center at (46,34), the middle of the 92x68dp box, and a down arrow inside it.
    Canvas(modifier = modifier) {
        drawRoundRect(
            color = accent.copy(alpha = 0.12f),
            cornerRadius = CornerRadius(16.dp.toPx(), 16.dp.toPx())
        )
        val frameColor = Color.White.copy(alpha = 0.72f)
        drawRoundRect(
            color = frameColor,
            topLeft = Offset(22.dp.toPx(), 14.dp.toPx()),
            size = Size(48.dp.toPx(), 40.dp.toPx()),
            cornerRadius = CornerRadius(10.dp.toPx(), 10.dp.toPx())
        )
        // Shaft of the arrow, running down the frame's vertical center line at x = 46dp.
        drawLine(
            color = accent,
            start = Offset(46.dp.toPx(), 24.dp.toPx()),
            end = Offset(46.dp.toPx(), 42.dp.toPx()),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The two head strokes start 8dp to either side of the shaft and meet at (46,43), one dp
        // below the shaft's end, so the round caps join into a point.
        drawLine(
            color = accent,
            start = Offset(38.dp.toPx(), 35.dp.toPx()),
            end = Offset(46.dp.toPx(), 43.dp.toPx()),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round
        )
        drawLine(
            color = accent,
            start = Offset(54.dp.toPx(), 35.dp.toPx()),
            end = Offset(46.dp.toPx(), 43.dp.toPx()),
            strokeWidth = 3.dp.toPx(),
            cap = StrokeCap.Round
        )
    }
}

/**
 * Draws a 30dp translucent dark circle with a white play triangle and a faint accent ring, placed
 * by the caller at the thumbnail's center.
 */
@Composable
private fun DownloadTaskPlayOverlay(
    modifier: Modifier = Modifier
) {
    val accent = LookCamComposeColors.themeBlue
    Canvas(
        modifier = modifier
            .size(30.dp)
    ) {
        drawCircle(
            color = Color.Black.copy(alpha = 0.34f),
            radius = size.minDimension / 2f
        )
        // The triangle's points (12,9), (12,21) and (22,15) share a vertical middle at 15dp, half
        // the 30dp size, so it sits vertically centered in the circle.
        val play = Path().apply {
            moveTo(12.dp.toPx(), 9.dp.toPx())
            lineTo(12.dp.toPx(), 21.dp.toPx())
            lineTo(22.dp.toPx(), 15.dp.toPx())
            close()
        }
        drawPath(path = play, color = Color.White)
        drawCircle(
            color = accent.copy(alpha = 0.18f),
            radius = size.minDimension / 2f,
            style = Stroke(width = 1.5.dp.toPx())
        )
    }
}

/**
 * Shows a progress bar and progress text for running or queued tasks, otherwise a failure message
 * if the task has one, and nothing for other tasks; the modifier is applied only to the progress
 * bar.
 */
@Composable
private fun DownloadTaskProgressOrFailure(
    ui: DownloadTaskUi,
    modifier: Modifier = Modifier
) {
    when {
        // Running and Queued are checked first, so a queued or running task with a leftover
        // failureMessage shows progress, not the error.
        ui.status == DownloadTaskStatus.Running || ui.status == DownloadTaskStatus.Queued -> {
            Spacer(modifier = Modifier.height(9.dp))
            // The bar is indeterminate for a queued task or when the total size is unknown (0 or
            // less), since no fraction can be computed then.
            DownloadInlineProgress(
                status = ui.status.toVisualStatus(),
                progressFraction = ui.progressFraction(),
                progressIndeterminate = ui.status == DownloadTaskStatus.Queued || ui.totalBytes <= 0L,
                modifier = modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(5.dp))
            Text(
                text = ui.progressText(),
                color = LookCamComposeColors.textSecondary,
                fontSize = 11.sp,
                lineHeight = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The failure message may be two lines and is ellipsized after that, so a long error
        // cannot grow the card without limit.
        ui.failureMessage != null -> {
            Spacer(modifier = Modifier.height(7.dp))
            Text(
                text = ui.failureMessage.asStringResource(),
                color = LookCamComposeColors.error,
                fontSize = 12.sp,
                lineHeight = 16.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

/**
 * Neutral badge, used for the file size, with secondary text on the raised surface color.
 */
@Composable
private fun DownloadInfoPill(label: String, modifier: Modifier = Modifier) {
    LookCamTextBadge(
        text = label,
        contentColor = LookCamComposeColors.textSecondary,
        containerColor = LookCamComposeColors.surfaceContainerHigh,
        modifier = modifier
    )
}

/**
 * Source badge tinted by type: text in full color on a 10% alpha background of the same color.
 */
@Composable
private fun DownloadSourceBadge(
    label: String,
    type: DownloadSourceType,
    modifier: Modifier = Modifier
) {
    // An exhaustive when over the source types, so a new type must get a color here before the
    // code compiles.
    val color = when (type) {
        DownloadSourceType.Cloud -> LookCamComposeColors.themeBlue
        DownloadSourceType.Sd -> LookCamComposeColors.themeBlueHighlight
    }
    LookCamTextBadge(
        text = label,
        contentColor = color,
        containerColor = color.copy(alpha = 0.10f),
        modifier = modifier
    )
}

/**
 * Status badge colors come from the visual status mapping, while the label is passed in by the
 * caller.
 */
@Composable
private fun DownloadStatusPill(
    status: DownloadTaskStatus,
    label: String,
    modifier: Modifier = Modifier
) {
    LookCamTextBadge(
        text = label,
        contentColor = downloadStatusColor(status.toVisualStatus()),
        containerColor = downloadStatusContainerColor(status.toVisualStatus()),
        modifier = modifier
    )
}

/**
 * Builds the bottom-bar actions on each composition; it is composable only because its labels come
 * from stringResource. Select-all is always first, and the rest depend on what kind of tasks are
 * selected.
 */
@Composable
private fun buildDownloadCenterEditActions(
    state: DownloadCenterUiState,
    onSelectAllClick: () -> Unit,
    onPlaySelectedClick: () -> Unit,
    onShareSelectedClick: () -> Unit,
    onSaveSelectedClick: () -> Unit,
    onRetrySelectedClick: () -> Unit,
    onDeleteSelectedClick: () -> Unit
): List<EditAction> {
    val actions = mutableListOf<EditAction>()
    // When every selectable visible item is selected, the first action shows a checked icon and
    // offers to unselect all; otherwise it offers to select all, and both call onSelectAllClick.
    val allSelected = state.allSelectableVisibleSelected
    actions += EditAction(
        id = "select_all",
        iconRes = if (allSelected) R.mipmap.check else R.mipmap.uncheck,
        text = stringResource(if (allSelected) R.string.media_unselect_all else R.string.media_select_all),
        onClick = onSelectAllClick
    )
    // The selection mode picks which actions follow; the when must name every mode, so a new mode
    // must be placed in a branch here.
    when (state.selectedSelectionMode) {
        DownloadCenterSelectionMode.SucceededLocal -> {
            // Play is added only for exactly one selected finished local item; with two or more
            // the action is left out rather than disabled.
            if (state.selectedCount == 1) {
                actions += EditAction(
                    id = "play",
                    iconRes = R.drawable.ic_play_overlay,
                    text = stringResource(R.string.playback_action_play),
                    enabled = true,
                    onClick = onPlaySelectedClick
                )
            }
            // Share, save and delete stay in the bar but are disabled when the selected count is
            // zero.
            actions += EditAction(
                id = "share",
                iconRes = R.mipmap.btn_fen_def,
                text = stringResource(R.string.media_share),
                enabled = state.selectedCount > 0,
                onClick = onShareSelectedClick
            )
            actions += EditAction(
                id = "save",
                iconRes = R.mipmap.icon_xia_def,
                text = stringResource(R.string.global_save),
                enabled = state.selectedCount > 0,
                onClick = onSaveSelectedClick
            )
            actions += EditAction(
                id = "delete",
                iconRes = R.mipmap.btn_shan_def,
                text = stringResource(R.string.cloudsd_action_delete),
                enabled = state.selectedCount > 0,
                isDestructive = true,
                onClick = onDeleteSelectedClick
            )
        }
        // Failed selections offer retry and delete only, both disabled when nothing is selected.
        DownloadCenterSelectionMode.Failed -> {
            actions += EditAction(
                id = "retry",
                iconRes = R.mipmap.refresh_icon,
                text = stringResource(R.string.global_retry),
                enabled = state.selectedCount > 0,
                onClick = onRetrySelectedClick
            )
            actions += EditAction(
                id = "delete",
                iconRes = R.mipmap.btn_shan_def,
                text = stringResource(R.string.cloudsd_action_delete),
                enabled = state.selectedCount > 0,
                isDestructive = true,
                onClick = onDeleteSelectedClick
            )
        }
        // Canceled, mixed and empty selections offer delete only, with the same zero-count rule.
        DownloadCenterSelectionMode.Canceled,
        DownloadCenterSelectionMode.MixedDeleteOnly,
        DownloadCenterSelectionMode.None -> {
            actions += EditAction(
                id = "delete",
                iconRes = R.mipmap.btn_shan_def,
                text = stringResource(R.string.cloudsd_action_delete),
                enabled = state.selectedCount > 0,
                isDestructive = true,
                onClick = onDeleteSelectedClick
            )
        }
    }
    return actions
}

/**
 * Content placed inside RefreshStateBody's slot: the illustration, then a title and a description,
 * both chosen by tab only.
 */
@Composable
private fun DownloadCenterEmptyState(
    tab: DownloadCenterTab
) {
    DownloadCenterEmptyIllustration()
    Text(
        text = stringResource(
            if (tab == DownloadCenterTab.Active) {
                R.string.download_center_empty_active
            } else {
                R.string.download_center_empty_history
            }
        ),
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 18.dp),
        color = LookCamComposeColors.textPrimary,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
    )
    // The description's width is capped at 280dp so long text wraps into a narrow centered block
    // on wide screens.
    Text(
        text = stringResource(
            if (tab == DownloadCenterTab.Active) {
                R.string.download_center_empty_active_desc
            } else {
                R.string.download_center_empty_history_desc
            }
        ),
        modifier = Modifier
            .widthIn(max = 280.dp)
            .padding(top = 8.dp),
        color = LookCamComposeColors.textSecondary,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
        lineHeight = 20.sp
    )
}

/**
 * Draws a 108dp tinted rounded square with two centered circles, a down arrow and a dashed bar
 * below it.
 */
@Composable
private fun DownloadCenterEmptyIllustration(modifier: Modifier = Modifier) {
    val blue = LookCamComposeColors.themeBlue
    val surface = LookCamComposeColors.surface
    val divider = LookCamComposeColors.divider
    Canvas(
        modifier = modifier
            .size(108.dp)
    ) {
        drawRoundRect(
            color = blue.copy(alpha = 0.10f),
            cornerRadius = CornerRadius(28.dp.toPx(), 28.dp.toPx())
        )
        drawCircle(
            color = surface,
            radius = 30.dp.toPx(),
            center = center
        )
        drawCircle(
            color = blue.copy(alpha = 0.16f),
            radius = 24.dp.toPx(),
            center = center
        )
        // The shaft runs down the canvas's horizontal center, 54dp on a 108dp canvas, from y 34dp
        // to 62dp.
        drawLine(
            color = blue,
            start = Offset(center.x, 34.dp.toPx()),
            end = Offset(center.x, 62.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The heads start 12dp to either side of the center (42dp and 66dp) and meet at (center,
        // 66dp), below the shaft's end.
        drawLine(
            color = blue,
            start = Offset(42.dp.toPx(), 54.dp.toPx()),
            end = Offset(center.x, 66.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        drawLine(
            color = blue,
            start = Offset(66.dp.toPx(), 54.dp.toPx()),
            end = Offset(center.x, 66.dp.toPx()),
            strokeWidth = 4.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The dashed bar starts at x = 25dp and is 58dp wide, so its middle is at 54dp and it
        // lines up under the arrow.
        drawRoundRect(
            color = divider.copy(alpha = 0.70f),
            topLeft = Offset(25.dp.toPx(), 78.dp.toPx()),
            size = Size(58.dp.toPx(), 8.dp.toPx()),
            cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx()),
            style = Stroke(
                width = 2.dp.toPx(),
                pathEffect = PathEffect.dashPathEffect(
                    intervals = floatArrayOf(12.dp.toPx(), 8.dp.toPx())
                )
            )
        )
    }
}
