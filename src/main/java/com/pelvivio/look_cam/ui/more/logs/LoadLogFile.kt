package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogCompassRepository

import java.io.File

/**
 * Get the file of a log [item] using its row source.
 */
internal suspend fun loadLogFile(repo: LogCompassRepository, item: LogFileRowUi): File =
    repo.getFile(item.source, item.fileName)
