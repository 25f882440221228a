package com.pelvivio.look_cam.repository.cloud

import android.content.Context
import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.time.formatDateTimeYyyyMmDdHhMmSs
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.cloud.CloudObsRegionSource
import com.pelvivio.look_cam.datasource.cloud.CloudRegionPrefs
import com.pelvivio.look_cam.payment.CloudPaymentConfig
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class NetworkCloudRepository(
    private val context: Context,
    private val logger: Logger,
    private val cloudRegionPrefs: CloudRegionPrefs
) : BaseRepository(), CloudRepository {

    private companion object {
        const val TAG = "CloudRepository"
    }

    private fun canceledCloudDownloadError(): AppResult.Error {
        return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_canceled))
    }

    private fun fallbackAudioExportMessage(reason: String): String {
        // Every reason, including unknown ones, currently maps to the same silent-audio message.
        return when (reason) {
            "audio_export_failed" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "audio_mux_failed" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "replace_failed" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "missing_begin_time" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            "source_not_found" -> context.getString(R.string.cloud_download_audio_fallback_silent)
            else -> context.getString(R.string.cloud_download_audio_fallback_silent)
        }
    }

    private fun downloadUrlToFile(
        url: String,
        tempFile: File,
        isCanceled: () -> Boolean,
        onProgress: (Long, Long) -> Unit,
        expectedTotalBytes: Long
    ): AppResult<Unit> {
        if (url.isBlank()) return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_failed))
        val connected = runCatching {
            (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 8000
                readTimeout = 12000
                instanceFollowRedirects = true
            }
        }.getOrNull() ?: return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_failed))
        val result: AppResult<Unit> = runCatching {
            connected.connect()
            // A missing length (-1) or zero falls back to the caller's expected size. For example,
            // with no Content-Length header and expectedTotalBytes = 5000, progress reports
            // against 5000.
            val total = connected.contentLengthLong.takeIf { it > 0 } ?: expectedTotalBytes
            // The output stream opens with append = false, so any earlier content of tempFile is
            // overwritten.
            connected.inputStream.use { input ->
                FileOutputStream(tempFile, false).use { out ->
                    val buffer = ByteArray(32 * 1024)
                    var downloaded = 0L
                    while (true) {
                        // Cancellation is checked only between reads, so a blocked read ends only
                        // when data arrives or the 12-second read timeout fires.
                        if (isCanceled()) {
                            // Canceled: drop the connection and the partial file, then return at once.
                            runCatching { connected.disconnect() }
                            runCatching { tempFile.delete() }
                            // runCatching and use are inline, so this return leaves
                            // downloadUrlToFile directly; both streams are still closed, but the
                            // disconnect at the end is skipped, which is why the connection is
                            // dropped just above.
                            return AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_canceled))
                        }
                        val read = input.read(buffer)
                        // read returns -1 at end of stream; a zero-byte read is also treated as
                        // the end.
                        if (read <= 0) break
                        out.write(buffer, 0, read)
                        downloaded += read.toLong()
                        onProgress(downloaded, total)
                    }
                    out.flush()
                }
            }
            AppResult.Success(Unit)
        }.getOrElse { error ->
            logger.w("CloudDownload", "download failed url=$url", error)
            runCatching { tempFile.delete() }
            AppResult.Error(null, UiText.Resource(R.string.cloudsd_download_failed), error)
        }
        // Reached on both success and failure, so the connection is always released except after
        // cancellation, which disconnects on its own.
        runCatching { connected.disconnect() }
        return result
    }

    private fun cloudMessageForErrorCode(code: Int?): UiText {
        return when (code) {
            1 -> UiText.Resource(R.string.cloud_error_invalid_param)
            2 -> UiText.Resource(R.string.cloud_error_syserr)
            101 -> UiText.Resource(R.string.cloud_error_neterror)
            102 -> UiText.Resource(R.string.cloud_error_verify_failed)
            103 -> UiText.Resource(R.string.cloud_error_invalid_order)
            else -> UiText.Resource(R.string.global_operation_failed)
        }
    }

    private fun cloudMessageForErrorResult(result: String?, returnCode: Int? = null): UiText {
        // A numeric result string wins over returnCode. For example, " 101 " maps to the network
        // error message, and a non-numeric result with no returnCode maps to the generic failure
        // message.
        val code = result?.trim()?.toIntOrNull() ?: returnCode
        return cloudMessageForErrorCode(code)
    }

    private fun cloudPriceTypeForLocale(): Int = CloudPaymentConfig.cloudPriceType()

    private fun nowDateTimeString(): String = formatDateTimeYyyyMmDdHhMmSs(System.currentTimeMillis())

    /**
     * Returns null when the zone id is unknown or when no region matches it.
     */
    private fun resolveTimeZoneRegionOrNull(zoneId: String): CloudObsRegion? {
        val tzInfo = CloudTimeZones.fromId(zoneId) ?: return null
        return CloudObsRegions.autoDetectOrNull(tzInfo)
    }

    private suspend fun saveCloudObsRegionInternal(
        deviceId: String,
        region: CloudObsRegion,
        source: CloudObsRegionSource,
        operation: String
    ): AppResult<Unit> {
        val id = normalizeDeviceId(deviceId)
        // A blank id is rejected before any network call.
        if (id.isBlank()) {
            return AppResult.Error(null, UiText.Resource(R.string.live_view_error_command_failed))
        }
        return safeCallResult {
            logger.i(
                TAG,
                "$operation.start id=$id region=${region.key} bucket=${region.bucketName} endpoint=${region.endPoint} source=${source.value}"
            )
            val response = getApi().saveEndPoint(
                deviceId = id,
                endPoint = region.endPoint,
                bucketName = region.bucketName
            )
            // The region is saved locally only after the server accepts it, so a failed call
            // leaves the previous saved region and source unchanged.
            if (response.success) {
                cloudRegionPrefs.setSavedRegionKey(id, region.key)
                cloudRegionPrefs.setSavedRegionSource(id, source)
                logger.i(TAG, "$operation.success id=$id region=${region.key} source=${source.value}")
                AppResult.Success(Unit)
            } else {
                logger.w(
                    TAG,
                    "$operation.failed id=$id region=${region.key} source=${source.value} result=${response.result.orEmpty()}"
                )
                AppResult.Error(
                    null,
                    cloudMessageForErrorResult(response.result)
                )
            }
        }
    }

    private data class CloudDownloadFinalizeResult(
        val outputFile: File,
        val metaAudioExportStatus: String,
        val metaAudioExportFailureMessage: String?
    )
}
