package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogCompassRepository
import com.pelvivio.look_cam.stability.logs.LogSource

/**
 * Load all log files of [currentSource] as UI rows in the repository's order.
 */
internal suspend fun loadLogFileRows(repo: LogCompassRepository, currentSource: LogSource): List<LogFileRowUi> =
    repo.list(currentSource).map { LogFileRowUiMapper.map(currentSource, it) }
