package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.time.formatDateYyyyMmDd
import com.pelvivio.look_cam.common.time.todayStringYyyyMmDd
import com.pelvivio.look_cam.common.time.utcTimeZone
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideo
import com.pelvivio.look_cam.repository.cloud.DownloadedCloudVideoAudioExportStatus
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownload
import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadAudioExportStatus
import com.pelvivio.look_cam.ui.download.DownloadTaskUi
import java.io.File
import java.util.TimeZone

/**
 * Sentinel that can never equal a real yyyy-MM-dd day string, so it cannot be mistaken for an
 * actual date.
 */
internal const val CLOUD_FILES_ALL_DATES_VALUE = "__all_dates__"
private val CLOUD_UTC_TIME_ZONE: TimeZone = utcTimeZone()

/**
 * 返回去除首尾空白后的本地路径；仅当该路径指向非空文件时返回，否则为 null。
 */
internal fun DownloadTaskUi.existingLocalPath(): String? {
    val path = localPath?.trim().orEmpty()
    if (path.isBlank()) return null
    val file = File(path)
    return path.takeIf {
        // Any exception from the file checks counts as no file. A missing, unreadable or
        // zero-length file gives null.
        runCatching {
            file.isFile && file.length() > 0L
        }.getOrDefault(false)
    }
}

private fun DownloadedCloudVideo.toAudioExportWarning(): UiText? {
    return when (audioExportStatus) {
        // Only FallbackSilent yields a warning. A non-blank failure message takes priority, and a
        // blank or null one falls back to the generic resource text.
        DownloadedCloudVideoAudioExportStatus.FallbackSilent -> {
            val failure = audioExportFailureMessage
                ?.takeIf { it.isNotBlank() }
                ?.let { UiText.Dynamic(it) }
                ?: UiText.Resource(R.string.cloud_download_audio_fallback_silent)

            failure
        }

        else -> null
    }
}

/**
 * The legacy status carries no failure text, so it always uses the generic resource.
 */
private fun LegacyCloudDownload.toAudioExportWarning(): UiText? {
    return when (audioExportStatus) {
        LegacyCloudDownloadAudioExportStatus.FallbackSilent -> {
            UiText.Resource(R.string.cloud_download_audio_fallback_silent)
        }

        else -> null
    }
}

/**
 * Day strings use UTC, not the device zone. For example, 07:30 on July 2 at UTC+8 is 23:30 on July
 * 1 in UTC, so the result is July 1.
 */
internal fun todayString(nowMs: Long = System.currentTimeMillis()): String {
    return todayStringYyyyMmDd(nowMs, timeZone = CLOUD_UTC_TIME_ZONE)
}

/**
 * Uses the same UTC zone as todayString so both sides of a comparison agree.
 */
internal fun toDayString(timestamp: Long): String {
    return formatDateYyyyMmDd(timestamp, timeZone = CLOUD_UTC_TIME_ZONE)
}
