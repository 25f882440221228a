/*
 * Shows a screen for browsing log files from two sources, XLOG and CRASH, as hoisted Compose UI.
 * The only state held here is whether the top-bar menu is open; all else comes from
 * LogCompassScreenState and goes back out through callbacks. LogCompassScreen draws the top bar
 * with the source tabs and the export/clear menu, then picks one body: a spinner, an empty
 * placeholder or a lazy list of file cards. Picking a tab only reports the new source, so the
 * caller must pass back a state with that source before the highlight moves.
 */
package com.pelvivio.look_cam.ui.more.logs

import android.text.format.Formatter
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemGestures
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalResources
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.time.formatDateTimeYyyyMmDdHhMmSs
import com.pelvivio.look_cam.stability.logs.LogSource
import com.pelvivio.look_cam.ui.compose.component.LookCamTopBar
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeColors
import com.pelvivio.look_cam.ui.compose.theme.LookCamComposeTheme

/**
 * Reads three fields of state (source, rows, isLoading). Every user action is forwarded unchanged
 * to the matching callback, and row callbacks receive the tapped LogFileRowUi itself.
 */
@Composable
internal fun LogCompassScreen(
    state: LogCompassScreenState,
    onNavigateUp: () -> Unit,
    onSourceSelected: (LogSource) -> Unit,
    onExportZipClick: () -> Unit,
    onClearAllClick: () -> Unit,
    onRowClick: (LogFileRowUi) -> Unit,
    onRowLongClick: (LogFileRowUi) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Takes the larger of the navigation-bar and system-gesture bottom insets, e.g. 48dp against
    // 32dp gives 48dp, so the last list rows and the placeholder stay clear of whichever system
    // area is taller.
    val bottomInset =
        maxOf(
            WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding(),
            WindowInsets.systemGestures.asPaddingValues().calculateBottomPadding(),
        )
    Column(
        modifier =
            modifier
                .fillMaxSize()
                .background(LookCamComposeColors.background)
                .padding(bottom = bottomInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The top bar sits outside the Box, so the tabs and menu stay usable while loading or when
        // the list is empty.
        LogCompassTopBar(
            selectedSource = state.source,
            onNavigateUp = onNavigateUp,
            onSourceSelected = onSourceSelected,
            onExportZipClick = onExportZipClick,
            onClearAllClick = onClearAllClick,
        )
        Box(
            modifier =
                Modifier
                    .fillMaxSize()
                    .background(LookCamComposeColors.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // The order of checks matters: loading is tested first, so a loading state that still
            // carries old rows shows the spinner, and the empty placeholder appears only once
            // loading is false.
            when {
                state.isLoading -> {
                    LogCompassLoading()
                }

                state.rows.isEmpty() -> {
                    LogCompassEmpty()
                }

                else -> {
                    // Reached only when not loading and at least one row exists.
                    LogFileList(
                        rows = state.rows,
                        onRowClick = onRowClick,
                        onRowLongClick = onRowLongClick,
                    )
                }
            }
        }
    }
}

@Composable
private fun LogCompassTopBar(
    selectedSource: LogSource,
    onNavigateUp: () -> Unit,
    onSourceSelected: (LogSource) -> Unit,
    onExportZipClick: () -> Unit,
    onClearAllClick: () -> Unit,
) {
    // Held with remember, so it survives recomposition but not a configuration change; it opens on
    // the icon tap and closes on dismiss or on either item.
    var menuExpanded by remember { mutableStateOf(false) }
    // The title string is empty; the source tabs are supplied through titleContent instead.
    LookCamTopBar(
        title = "",
        onNavigateUp = onNavigateUp,
        containerColor = LookCamComposeColors.themeBlue,
        actions = {
            IconButton(onClick = { menuExpanded = true }) {
                Icon(Icons.Filled.Menu, contentDescription = "more")
            }
            DropdownMenu(
                expanded = menuExpanded,
                onDismissRequest = { menuExpanded = false },
            ) {
                // Both items collapse the menu before running their callback.
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.log_compass_export_zip_menu)) },
                    onClick = {
                        menuExpanded = false
                        onExportZipClick()
                    },
                )
                DropdownMenuItem(
                    text = { Text(stringResource(R.string.log_compass_clear_all_menu)) },
                    onClick = {
                        menuExpanded = false
                        onClearAllClick()
                    },
                )
            }
        },
        titleContent = {
            LogSourceTabs(
                source = selectedSource,
                onSourceSelected = onSourceSelected,
            )
        },
    )
}

/**
 * Draws exactly two tabs; which one is highlighted comes only from the source parameter. A tap
 * calls onSourceSelected even on the tab already selected, so the caller must tolerate repeated
 * selection of the same source.
 */
@Composable
private fun LogSourceTabs(
    source: LogSource,
    onSourceSelected: (LogSource) -> Unit,
) {
    // With a 36dp row, an 18dp radius gives fully round ends. The 2dp padding leaves 32dp of
    // height, which matches the tabs' 32dp height and 16dp radius, so the selected pill nests
    // flush inside the outline.
    val shape = RoundedCornerShape(18.dp)
    Row(
        modifier =
            Modifier
                .height(36.dp)
                .clip(shape)
                .background(LookCamComposeColors.surfaceContainerLow)
                .border(1.dp, LookCamComposeColors.divider, shape)
                .padding(2.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        LogSourceTab(
            text = stringResource(R.string.log_source_xlog),
            selected = source == LogSource.XLOG,
            onClick = { onSourceSelected(LogSource.XLOG) },
        )
        LogSourceTab(
            text = stringResource(R.string.log_source_crash),
            selected = source == LogSource.CRASH,
            onClick = { onSourceSelected(LogSource.CRASH) },
        )
    }
}

@Composable
private fun LogSourceTab(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Inside the 32dp left by the row's padding, fillMaxHeight and the explicit size together
    // yield a 64 by 32dp tab. The background colour is applied after the clip, so the selected
    // fill takes the rounded shape.
    Box(
        modifier =
            Modifier
                .fillMaxHeight()
                .size(64.dp, 32.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(if (selected) LookCamComposeColors.themeBlue else Color.Transparent)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // White on the blue fill when selected and secondary grey on a transparent background
        // otherwise. Long labels are cut to one line with an ellipsis because the tab width is
        // fixed.
        Text(
            text = text,
            color = if (selected) Color.White else LookCamComposeColors.textSecondary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }
}

@Composable
private fun LogFileList(
    rows: List<LogFileRowUi>,
    onRowClick: (LogFileRowUi) -> Unit,
    onRowLongClick: (LogFileRowUi) -> Unit,
) {
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys combine the source's argValue and the file name, so equal names under different
        // sources do not clash. LazyColumn rejects duplicate keys, so each source and file-name
        // pair must appear at most once in rows.
        items(
            items = rows,
            key = { "${it.source.argValue}:${it.fileName}" },
        ) { row ->
            LogFileRow(
                ui = row,
                onClick = { onRowClick(row) },
                onLongClick = { onRowLongClick(row) },
            )
        }
    }
}

/**
 * The whole card takes both gestures through combinedClickable; a long press fires only
 * onLongClick, not onClick.
 */
@Composable
internal fun LogFileRow(
    ui: LogFileRowUi,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    Card(
        modifier =
            Modifier
                .fillMaxWidth()
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = onLongClick,
                ),
        shape = RoundedCornerShape(12.dp),
        colors =
            CardDefaults.cardColors(
                containerColor = LookCamComposeColors.surface,
            ),
        border = BorderStroke(1.dp, LookCamComposeColors.divider),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // Fixed row height; the two text lines are centred vertically inside it.
        Box(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .height(76.dp)
                    .padding(16.dp),
            contentAlignment = Alignment.CenterStart,
        ) {
            // spacedBy with CenterVertically keeps 4dp between the two lines and centres the pair
            // in the 44dp left after 16dp of padding on each side of the 76dp box.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement =
                    androidx.compose.foundation.layout.Arrangement
                        .spacedBy(4.dp, Alignment.CenterVertically),
                horizontalAlignment = Alignment.Start,
            ) {
                // The file name is cut to one line, so very long names end in an ellipsis and the
                // row height never changes.
                Text(
                    text = ui.fileName,
                    color = LookCamComposeColors.textPrimary,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
                Text(
                    text = logFileSubtitle(ui),
                    color = LookCamComposeColors.textSecondary,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}

/**
 * Builds the row's second line as a timestamp and a short file size joined by a spaced middle dot.
 * It is composable because it reads LocalContext, which Formatter needs to produce a localised
 * size string.
 */
@Composable
private fun logFileSubtitle(ui: LogFileRowUi): String {
    LocalResources.current
    val context = LocalContext.current
    // Negative times are clamped to 0 before formatting, so a missing time shows the epoch and
    // never a negative date.
    val ts = formatDateTimeYyyyMmDdHhMmSs(maxOf(ui.lastModifiedAtMs, 0L))
    // Negative sizes are likewise clamped to 0, so a size of -1 is shown as a zero size.
    val sizeStr = Formatter.formatShortFileSize(context, maxOf(ui.sizeBytes, 0L))
    return "$ts  ·  $sizeStr"
}

/**
 * Centres a spinner with a loading caption; the caption comes from the base module's R, not this
 * module's.
 */
@Composable
private fun LogCompassLoading() {
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .padding(24.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            CircularProgressIndicator()
            Text(
                text = stringResource(com.pelvivio.look_cam.base.R.string.base_loading),
                fontSize = 14.sp,
                color = LookCamComposeColors.textPrimary,
                modifier = Modifier.padding(top = 12.dp),
            )
        }
    }
}

/**
 * Fills the body with the surface colour, which differs from the screen background, and centres a
 * 160dp image above a bold hint.
 */
@Composable
private fun LogCompassEmpty() {
    Column(
        modifier =
            Modifier
                .fillMaxSize()
                .background(LookCamComposeColors.surface),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Image(
            painter = painterResource(R.mipmap.ic_empty_no_file),
            contentDescription = null,
            modifier = Modifier.size(160.dp),
        )
        Text(
            text = stringResource(R.string.log_compass_empty_hint),
            fontSize = 19.sp,
            color = LookCamComposeColors.textPrimary,
            modifier =
                Modifier.padding(
                    start = 16.dp,
                    top = 8.dp,
                    end = 16.dp,
                    bottom = 30.dp,
                ),
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * With no rows and isLoading false, the preview shows the empty placeholder under the XLOG tab.
 */
@Composable
@Preview(showBackground = true)
private fun LogCompassScreenPreview() {
    LookCamComposeTheme {
        LogCompassScreen(
            state =
                LogCompassScreenState(
                    source = LogSource.XLOG,
                    rows = emptyList(),
                    isLoading = false,
                ),
            onNavigateUp = {},
            onSourceSelected = {},
            onExportZipClick = {},
            onClearAllClick = {},
            onRowClick = {},
            onRowLongClick = {},
        )
    }
}
