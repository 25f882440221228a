/*
 * Wraps another DeviceFileRepository and keeps successful TF video list pages in a size-bounded,
 * time-limited memory cache, while downloads and local path lookups go straight through to it. A
 * load answers from a fresh cache entry when one exists and otherwise fetches from the delegate,
 * storing only successful pages. A refresh drops the affected entries before fetching. A
 * successful delete or an explicit invalidation drops every cached page for the device. Cache keys
 * use the trimmed device id, the password's hash code, and page and count clamped to at least 1.
 */
package com.pelvivio.look_cam.repository.devfile

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cache.TtlMemoryCache

class CachedDeviceFileRepository(
    private val delegate: DeviceFileRepository,
    nowProvider: () -> Long = { System.currentTimeMillis() },
    private val cachePolicy: RepositoryCachePolicy = RepositoryCachePolicy.Default
) : DeviceFileRepository {

    // Data class equality over all four fields makes this the cache key, so " cam1 " with page 0
    // and "cam1" with page 1, under the same password and count, normalize to the same entry.
    private data class TfVideoListKey(
        val deviceId: String,
        val passwordHash: Int,
        val page: Int,
        val count: Int
    )

    private val videoListCache = TtlMemoryCache<TfVideoListKey, TfVideoListPage>(
        maxEntries = cachePolicy.tfVideoListMaxEntries,
        nowProvider = nowProvider
    )

    // A fresh cached page is returned as Success without calling the delegate; a miss or stale
    // entry falls through to a fetch that also refills the cache.
    override suspend fun loadTfVideoList(deviceId: String, password: String, page: Int, count: Int): AppResult<TfVideoListPage> {
        val key = tfVideoListKey(deviceId, password, page, count)
        videoListCache.getFresh(key, cachePolicy.tfVideoListTtlMs)?.let { cached ->
            return AppResult.Success(cached)
        }
        return fetchTfVideoList(key, deviceId, password, page, count)
    }

    override suspend fun refreshTfVideoList(deviceId: String, password: String, page: Int, count: Int): AppResult<TfVideoListPage> {
        val key = tfVideoListKey(deviceId, password, page, count)
        // The raw page is tested, so page 0 or a negative page also clears the whole listing,
        // matching the key that clamps them to 1.
        if (page <= 1) {
            // Refreshing the first page drops every cached page of the same listing
            videoListCache.invalidateWhere {
                it.deviceId == key.deviceId &&
                    it.passwordHash == key.passwordHash &&
                    it.count == key.count
            }
        } else {
            videoListCache.invalidate(key)
        }
        return fetchTfVideoList(key, deviceId, password, page, count)
    }

    // Cached keys hold the trimmed id, so the trimmed value is what matches them; the delegate
    // still receives the id exactly as given.
    override fun invalidateTfVideoList(deviceId: String) {
        val normalized = deviceId.trim()
        videoListCache.invalidateWhere { it.deviceId == normalized }
        delegate.invalidateTfVideoList(deviceId)
    }

    override fun getDownloadedTfVideoPath(deviceId: String, fileName: String, totalBytes: Long): String? {
        return delegate.getDownloadedTfVideoPath(deviceId, fileName, totalBytes)
    }

    override suspend fun downloadTfVideo(
        deviceId: String,
        password: String,
        remotePath: String,
        fileName: String,
        totalBytes: Long,
        lastModifiedMs: Long?,
        isCanceled: () -> Boolean,
        onProgress: (receivedBytes: Long, totalBytes: Long) -> Unit
    ): AppResult<String> {
        return delegate.downloadTfVideo(
            deviceId = deviceId,
            password = password,
            remotePath = remotePath,
            fileName = fileName,
            totalBytes = totalBytes,
            lastModifiedMs = lastModifiedMs,
            isCanceled = isCanceled,
            onProgress = onProgress
        )
    }

    override suspend fun deleteTfFiles(deviceId: String, password: String, remotePaths: List<String>): AppResult<Unit> {
        val result = delegate.deleteTfFiles(deviceId, password, remotePaths)
        // A failed delete leaves the cached pages untouched.
        if (result is AppResult.Success) {
            invalidateTfVideoList(deviceId)
        }
        return result
    }

    private suspend fun fetchTfVideoList(
        key: TfVideoListKey,
        deviceId: String,
        password: String,
        page: Int,
        count: Int
    ): AppResult<TfVideoListPage> {
        // Errors pass through without being cached, so the next load asks the delegate again.
        return when (val result = delegate.loadTfVideoList(deviceId, password, page, count)) {
            is AppResult.Success -> {
                videoListCache.put(key, result.data)
                result
            }
            else -> result
        }
    }

    private fun tfVideoListKey(deviceId: String, password: String, page: Int, count: Int): TfVideoListKey {
        return TfVideoListKey(
            deviceId = deviceId.trim(),
            passwordHash = password.hashCode(),
            page = page.coerceAtLeast(1),
            count = count.coerceAtLeast(1)
        )
    }
}
