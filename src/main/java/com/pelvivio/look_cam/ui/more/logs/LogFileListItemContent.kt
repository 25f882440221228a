package com.pelvivio.look_cam.ui.more.logs

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Item content for the log file rows: renders [LogFileRow] for each [LogFileRowUi] with the
 * row's own tap/long-click actions.
 */
private class LogFileListItemContent(
    private val items: List<LogFileRowUi>,
    private val onRowClick: (LogFileRowUi) -> Unit,
    private val onRowLongClick: (LogFileRowUi) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // Index must be below items.size; otherwise the lookup throws.
        val ui = items[index]
        // The lambdas capture this row, so clicks report the row rendered here.
        LogFileRow(
            ui,
            { onRowClick(ui) },
            { onRowLongClick(ui) },
        )
    }
}
