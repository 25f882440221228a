package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogCompassRepository

/**
 * Delete [item] using its row source.
 */
internal suspend fun deleteLogFile(repo: LogCompassRepository, item: LogFileRowUi): Boolean =
    repo.delete(item.source, item.fileName)
