package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogCompassRepository
import com.pelvivio.look_cam.stability.logs.LogSource

import java.io.File

/**
 * Export the log files of [currentSource] as a zip archive.
 */
internal suspend fun exportLogZip(repo: LogCompassRepository, currentSource: LogSource): File =
    repo.exportZip(currentSource, 7)
