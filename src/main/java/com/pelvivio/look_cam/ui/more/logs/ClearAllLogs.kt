package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogCompassRepository
import com.pelvivio.look_cam.stability.logs.LogSource

/**
 * Delete all log files of [currentSource] and return the repository's count.
 */
internal suspend fun clearAllLogs(repo: LogCompassRepository, currentSource: LogSource): Int =
    repo.clearAll(currentSource)
