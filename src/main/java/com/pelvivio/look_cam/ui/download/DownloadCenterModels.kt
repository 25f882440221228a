/*
 * Converts download tasks between their domain, UI and persisted record forms, and works out the
 * labels, allowed actions, selection mode and progress display for the download center. toRecord
 * stores the source and status enums by name, and toTask parses them back. Only dynamic failure
 * text survives that round trip. Status checks split tasks into active ones (Queued, Running) and
 * history (Succeeded, Failed, Canceled), and the delete rule uses the same history set.
 */
package com.pelvivio.look_cam.ui.download

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import java.util.Locale

internal fun DownloadTask.toUi(): DownloadTaskUi = DownloadTaskUi(
    taskId = taskId,
    sourceType = sourceType,
    deviceId = deviceId,
    deviceDisplayName = deviceDisplayName,
    displayName = displayName,
    status = status,
    downloadedBytes = downloadedBytes,
    totalBytes = totalBytes,
    localPath = localPath,
    failureMessage = failureMessage,
    createdAt = createdAt,
    updatedAt = updatedAt,
    batchId = batchId,
    batchSequence = batchSequence,
    batchTotal = batchTotal
)

/**
 * batchId, batchSequence and batchTotal are not written to the record, and toTask does not pass
 * them back, so restored tasks lose their batch data.
 */
internal fun DownloadTask.toRecord(): DownloadTaskRecord = DownloadTaskRecord(
    taskId = taskId,
    sourceType = sourceType.name,
    deviceId = deviceId,
    deviceDisplayName = deviceDisplayName,
    displayName = displayName,
    status = status.name,
    downloadedBytes = downloadedBytes,
    totalBytes = totalBytes,
    localPath = localPath,
    failureMessage = failureMessage.toPersistedMessage(),
    createdAt = createdAt,
    updatedAt = updatedAt
)

internal fun DownloadTaskRecord.toTask(): DownloadTask? {
    // valueOf throws on a name with no matching constant; runCatching turns that into null, so the
    // whole record is dropped instead of crashing.
    val source = runCatching { DownloadSourceType.valueOf(sourceType) }.getOrNull() ?: return null
    val taskStatus = runCatching { DownloadTaskStatus.valueOf(status) }.getOrNull() ?: return null
    // A null or blank stored message gives a null failureMessage; any other text is wrapped as
    // UiText.Dynamic.
    return DownloadTask(
        taskId = taskId,
        sourceType = source,
        deviceId = deviceId,
        deviceDisplayName = deviceDisplayName,
        displayName = displayName,
        status = taskStatus,
        downloadedBytes = downloadedBytes,
        totalBytes = totalBytes,
        localPath = localPath,
        failureMessage = failureMessage?.takeIf { it.isNotBlank() }?.let(UiText::Dynamic),
        createdAt = createdAt,
        updatedAt = updatedAt
    )
}

/**
 * Resource-based text has no stored string form, so it persists as null and a restored task shows
 * no failure message for it.
 */
internal fun UiText?.toPersistedMessage(): String? = when (this) {
    null -> null
    is UiText.Resource -> null
    is UiText.Dynamic -> value
}

internal fun DownloadTask.isHistory(): Boolean = status == DownloadTaskStatus.Succeeded ||
    status == DownloadTaskStatus.Failed ||
    status == DownloadTaskStatus.Canceled

internal fun DownloadTask.isActive(): Boolean = status == DownloadTaskStatus.Queued ||
    status == DownloadTaskStatus.Running

internal fun DownloadSourceType.labelRes(): Int = when (this) {
    DownloadSourceType.Cloud -> R.string.media_source_badge_cloud_download
    DownloadSourceType.Sd -> R.string.media_source_badge_sd_download
}

internal fun DownloadTaskStatus.labelRes(): Int = when (this) {
    DownloadTaskStatus.Queued -> R.string.download_center_status_queued
    DownloadTaskStatus.Running -> R.string.cloudsd_status_downloading
    DownloadTaskStatus.Succeeded -> R.string.cloudsd_status_downloaded
    DownloadTaskStatus.Failed -> R.string.download_center_status_failed
    DownloadTaskStatus.Canceled -> R.string.download_center_status_canceled
}

internal fun DownloadTaskStatus.supportsRetry(): Boolean = this == DownloadTaskStatus.Failed

/**
 * Only failed Cloud tasks can be retried, while failed Sd tasks can only be deleted; keep this
 * rule matched with the DownloadTask overload below.
 */
internal fun DownloadTaskUi.supportsRetryAction(): Boolean =
    sourceType == DownloadSourceType.Cloud && status.supportsRetry()

internal fun DownloadTask.supportsRetryAction(): Boolean =
    sourceType == DownloadSourceType.Cloud && status.supportsRetry()

internal fun DownloadTaskStatus.supportsCancel(): Boolean =
    this == DownloadTaskStatus.Queued || this == DownloadTaskStatus.Running

internal fun DownloadTaskStatus.supportsDelete(): Boolean =
    this == DownloadTaskStatus.Succeeded ||
        this == DownloadTaskStatus.Failed ||
        this == DownloadTaskStatus.Canceled

internal fun DownloadCenterHistoryFilter.labelRes(): Int = when (this) {
    DownloadCenterHistoryFilter.All -> R.string.download_center_filter_all
    DownloadCenterHistoryFilter.Completed -> R.string.download_center_filter_completed
    DownloadCenterHistoryFilter.Failed -> R.string.download_center_filter_failed
    DownloadCenterHistoryFilter.Canceled -> R.string.download_center_filter_canceled
}

/**
 * The checks run in order, so the first matching mode wins; for example, [failed Cloud, failed Sd]
 * fails the retry check because of the Sd task and falls through to MixedDeleteOnly.
 */
internal fun List<DownloadTaskUi>.selectionMode(): DownloadCenterSelectionMode = when {
    isEmpty() -> DownloadCenterSelectionMode.None
    all { it.status == DownloadTaskStatus.Succeeded && !it.localPath.isNullOrBlank() } -> DownloadCenterSelectionMode.SucceededLocal
    all { it.supportsRetryAction() } -> DownloadCenterSelectionMode.Failed
    all { it.status == DownloadTaskStatus.Canceled } -> DownloadCenterSelectionMode.Canceled
    else -> DownloadCenterSelectionMode.MixedDeleteOnly
}

/**
 * Uses the trimmed name first, then the last segment of localPath, then taskId; for example, a
 * blank name with "/a/b/clip.mp4" gives "clip.mp4", and a path ending in '/' gives taskId.
 */
internal fun DownloadTaskUi.rawDisplayNameOrFallback(): String = displayName.trim().ifBlank {
    localPath?.substringAfterLast('/')?.ifBlank { taskId } ?: taskId
}

/**
 * Any unknown total (zero or less) shows no fill, and the clamp caps overshoot, so 1200 of 1000
 * bytes gives 1.
 */
internal fun DownloadTaskUi.progressFraction(): Float {
    if (status != DownloadTaskStatus.Running) return 0f
    if (totalBytes <= 0L) return 0f
    return (downloadedBytes.toFloat() / totalBytes.toFloat()).coerceIn(0f, 1f)
}

/**
 * Only Running tasks show text; when the total is unknown, only the downloaded amount is shown.
 */
internal fun DownloadTaskUi.progressText(): String = when (status) {
    DownloadTaskStatus.Queued -> ""
    DownloadTaskStatus.Running -> if (totalBytes > 0L) {
        "${formatDownloadBytes(downloadedBytes)} / ${formatDownloadBytes(totalBytes)}"
    } else {
        formatDownloadBytes(downloadedBytes)
    }

    DownloadTaskStatus.Succeeded,
    DownloadTaskStatus.Failed,
    DownloadTaskStatus.Canceled -> ""
}

/**
 * Uses 1024-based units with one decimal in the default locale, so 1536 gives "1.5 KB"; zero or
 * negative gives "0B" with no space, while 512 gives "512 B".
 */
internal fun formatDownloadBytes(bytes: Long): String {
    if (bytes <= 0L) return "0B"
    val kb = bytes / 1024.0
    val mb = kb / 1024.0
    val gb = mb / 1024.0
    return when {
        gb >= 1.0 -> String.format(Locale.getDefault(), "%.1f GB", gb)
        mb >= 1.0 -> String.format(Locale.getDefault(), "%.1f MB", mb)
        kb >= 1.0 -> String.format(Locale.getDefault(), "%.1f KB", kb)
        else -> "$bytes B"
    }
}
