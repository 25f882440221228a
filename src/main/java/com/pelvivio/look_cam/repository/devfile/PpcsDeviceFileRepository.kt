/*
 * Serves a camera's TF-card recordings through three remote data sources: listing them page by
 * page, downloading one into a local cache folder, and deleting a batch of them. Each suspending
 * call runs on the IO dispatcher and turns the data source's Success or Failure into AppResult, so
 * callers only see an AppResult and a UiText message. Downloads write into a ".temp" file beside
 * the final file and rename it only after a full transfer, which lets a later call resume from the
 * bytes already saved. getDownloadedTfVideoPath rebuilds the same file name without any network
 * call, so both methods must keep the same naming rule.
 */
package com.pelvivio.look_cam.repository.devfile

import android.content.Context

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.CacheRootPath
import com.pelvivio.look_cam.ppcs.media.devfile.DeviceFileOpResult
import com.pelvivio.look_cam.ppcs.media.devfile.TfFileDeleteRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.TfFileDownloadRemoteDataSource
import com.pelvivio.look_cam.ppcs.media.devfile.TfVideoListRemoteDataSource

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * PPCS 设备文件仓库（TF 卡录像列表、下载与删除）。
 *
 * 说明：
 * - UI 层仅面对 `AppResult` 与稳定的错误展示模型。
 */
class PpcsDeviceFileRepository(
    private val context: Context,
    private val tfVideoListRemoteDataSource: TfVideoListRemoteDataSource,
    private val tfFileDownloadRemoteDataSource: TfFileDownloadRemoteDataSource,
    private val tfFileDeleteRemoteDataSource: TfFileDeleteRemoteDataSource
) : BaseRepository(), DeviceFileRepository {

    /**
     * 拉取 TF 卡录像列表。
     * @return 成功时返回列表，失败时翻译为资源化的用户可读文案。
     */
    override suspend fun loadTfVideoList(
        deviceId: String,
        password: String,
        page: Int,
        count: Int
    ): AppResult<TfVideoListPage> = withContext(Dispatchers.IO) {
        // Sends one request for one page and maps the result in one step; nothing is cached
        // between calls.
        when (val result = tfVideoListRemoteDataSource.getTfVideoList(
            deviceId,
            password,
            page,
            count
        )) {
            is DeviceFileOpResult.Success -> {
                AppResult.Success(
                    TfVideoListPage(
                        result.value.page,
                        result.value.count,
                        result.value.allCount,
                        result.value.result,
                        result.value.items.map {
                            // Copies each remote entry field by field into the app's own file
                            // model, so the UI never depends on the data source's types.
                            TfVideoFile(
                                it.name,
                                it.patch,
                                it.sizeBytes,
                                it.timeSeconds
                            )
                        }
                    )
                )
            }

            is DeviceFileOpResult.Failure -> {
                // The failure reason is turned into display text by toUiMessage, so the UI gets a
                // message instead of a raw error code.
                AppResult.Error(
                    message = result.reason.toUiMessage()
                )
            }
        }
    }

    /**
     * 下载指定 TF 录像到本地缓存目录（支持基于 .temp 文件的断点续传）。
     */
    override suspend fun downloadTfVideo(
        deviceId: String,
        password: String,
        remotePath: String,
        fileName: String,
        totalBytes: Long,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (Long, Long) -> Unit
    ): AppResult<String> = withContext(Dispatchers.IO) {
        safeCallResult {
            val parentDir = File(CacheRootPath.get(context), "Video").apply {
                if (!exists()) mkdirs()
            }
            // Taking only the name part drops any folder part of the given name, so "a/b/c.mp4"
            // becomes "c.mp4". A blank name falls back to "download.mp4".
            val safeFileName = File(fileName.trim()).name.ifBlank { "download.mp4" }
            // Adding the device id to the name keeps same-named recordings from different cameras
            // apart: device "cam1" and "c.mp4" give "cam1-c.mp4", with "cam1-c.mp4.temp" as its
            // temp file.
            val outFile = File(parentDir, "${deviceId.trim()}-$safeFileName")
            val tempFile = File(parentDir, "${outFile.name}.temp")

            if (outFile.exists() && outFile.isFile) {
                // A totalBytes of zero or less means the size is unknown, so any existing file is
                // accepted. Otherwise the length must match exactly, and a file of the wrong size
                // is deleted and downloaded again.
                val validByLen = totalBytes <= 0L || outFile.length() == totalBytes
                if (validByLen) {
                    return@safeCallResult AppResult.Success(outFile.absolutePath)
                }
                runCatching { outFile.delete() }
            }

            val existingSize = if (tempFile.exists() && tempFile.isFile) tempFile.length() else 0L
            // 临时文件比目标还大时视为损坏，从头下载
            val startOffset = if (totalBytes in 1..<existingSize) {
                runCatching { tempFile.delete() }
                0L
            } else {
                existingSize
            }

            // Checked before the stream is opened, so a canceled download leaves the temp file as
            // it was for a later resume.
            if (isCanceled()) {
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_canceled)
                )
            }

            val written = runCatching {
                // Append mode puts new bytes after the temp file's existing content, which is what
                // a download starting at startOffset needs.
                FileOutputStream(tempFile, true).use { raw ->
                    BufferedOutputStream(raw).use { out ->
                        when (val operation = tfFileDownloadRemoteDataSource.downloadTfFile(
                            deviceId,
                            password,
                            remotePath,
                            startOffset,
                            totalBytes,
                            out,
                            isCanceled,
                            { doneBytes -> onProgress(doneBytes, totalBytes) }
                        )) {
                            is DeviceFileOpResult.Success -> Unit
                            is DeviceFileOpResult.Failure -> {
                                // This labeled return leaves both use blocks, which closes the
                                // streams, and passes on the data source's own reason instead of
                                // the general failure below.
                                return@safeCallResult AppResult.Error(
                                    message = operation.reason.toUiMessage()
                                )
                            }
                        }
                    }
                }
                true
            }.getOrDefault(false)
            // Reached when writing or closing the streams threw; runCatching turned that into
            // false.
            if (!written) {
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_failed)
                )
            }

            if (outFile.exists()) {
                runCatching { outFile.delete() }
            }
            // The final file appears only after the transfer has finished, so an unfinished
            // download never looks complete to getDownloadedTfVideoPath.
            val renamed = runCatching { tempFile.renameTo(outFile) }.getOrDefault(false)
            if (!renamed) {
                return@safeCallResult AppResult.Error(
                    message = UiText.Resource(R.string.cloudsd_download_failed)
                )
            }

            // A null or non-positive time is skipped; the result of setLastModified is not
            // checked.
            val resolvedLastModifiedMs = lastModifiedMs?.takeIf { it > 0L }
            if (resolvedLastModifiedMs != null) {
                outFile.setLastModified(resolvedLastModifiedMs)
            }

            AppResult.Success(outFile.absolutePath)
        }
    }

    /**
     * 读取本地已下载录像路径（按 deviceId + 文件名 + size 校验）。
     */
    override fun getDownloadedTfVideoPath(
        deviceId: String,
        fileName: String,
        totalBytes: Long
    ): String? {
        val cam = deviceId.trim()
        // A blank device id gives null here, with no file-system lookup.
        if (cam.isBlank()) return null
        val parentDir = File(CacheRootPath.get(context), "Video")
        val safeFileName = File(fileName.trim()).name.ifBlank { "download.mp4" }
        val outFile = File(parentDir, "$cam-$safeFileName")
        if (!outFile.exists() || !outFile.isFile) return null
        // Uses the same size rule as downloadTfVideo: a totalBytes of zero or less skips the size
        // check.
        if (totalBytes > 0L && outFile.length() != totalBytes) {
            return null
        }
        return outFile.absolutePath
    }

    /**
     * 删除设备端 TF 录像文件（支持批量）。
     */
    override suspend fun deleteTfFiles(
        deviceId: String,
        password: String,
        remotePaths: List<String>
    ): AppResult<Unit> = withContext(Dispatchers.IO) {
        // The whole list goes in one request and comes back as one result, so a failure carries no
        // per-path detail.
        when (val result = tfFileDeleteRemoteDataSource.deleteTfFiles(
            deviceId,
            password,
            remotePaths
        )) {
            is DeviceFileOpResult.Success -> AppResult.Success(Unit)
            is DeviceFileOpResult.Failure -> AppResult.Error(
                message = result.reason.toUiMessage()
            )
        }
    }
}
