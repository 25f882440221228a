package com.pelvivio.look_cam.ui.more.logs

import com.pelvivio.look_cam.stability.logs.LogFileItem
import com.pelvivio.look_cam.stability.logs.LogSource

/** One log file row: the source it was listed from plus the listing metadata. */
data class LogFileRowUi(
    val source: LogSource,
    val fileName: String,
    val lastModifiedAtMs: Long,
    val sizeBytes: Long,
)

/** A row with its preformatted "time · size" subtitle, as the adapter renders it. */
data class LogFileRenderItem(
    val row: LogFileRowUi,
    val subtitle: String,
)

internal object LogFileRowUiMapper {
    fun map(source: LogSource, item: LogFileItem): LogFileRowUi =
        LogFileRowUi(
            source = source,
            fileName = item.fileName,
            lastModifiedAtMs = item.lastModifiedAtMs,
            sizeBytes = item.sizeBytes,
        )
}
