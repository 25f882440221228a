package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogSource

/**
 * Immutable state of the Log Compass screen: the active [source], its loaded [rows] and
 * whether the rows are still loading ([isLoading]).
 */
data class LogCompassScreenState(
    val source: LogSource = LogSource.XLOG,
    val rows: List<LogFileRowUi> = emptyList(),
    val isLoading: Boolean = true,
)
