/*
 * Declares the device file operations: paged TF video listing, lookup of an already downloaded
 * video's local path, cancellable downloads with progress callbacks, and deletion of remote files.
 */
package com.pelvivio.look_cam.repository.devfile

import com.pelvivio.look_cam.common.result.AppResult

interface DeviceFileRepository {
    suspend fun loadTfVideoList(deviceId: String, password: String, page: Int, count: Int): AppResult<TfVideoListPage>
    /**
     * By default a refresh is just a load and invalidation does nothing, so implementations
     * without a cache need not override either.
     */
    suspend fun refreshTfVideoList(deviceId: String, password: String, page: Int, count: Int): AppResult<TfVideoListPage> =
        loadTfVideoList(deviceId, password, page, count)
    fun invalidateTfVideoList(deviceId: String) = Unit
    fun getDownloadedTfVideoPath(deviceId: String, fileName: String, totalBytes: Long): String?
    suspend fun downloadTfVideo(
        deviceId: String,
        password: String,
        remotePath: String,
        fileName: String,
        totalBytes: Long,
        lastModifiedMs: Long? = null,
        isCanceled: () -> Boolean = { false },
        onProgress: (receivedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> }
    ): AppResult<String>

    suspend fun deleteTfFiles(deviceId: String, password: String, remotePaths: List<String>): AppResult<Unit>
}
