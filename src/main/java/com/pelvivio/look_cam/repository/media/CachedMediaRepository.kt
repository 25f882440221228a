/*
 * Wraps another MediaRepository and keeps its last successful photo and video lists in a TTL
 * memory cache under two fixed keys. Loads return a fresh cached list when one exists and
 * otherwise fetch from the delegate. Refreshes drop their key before fetching. Only Success
 * results are stored, so an Error is never served from the cache. A successful delete clears both
 * lists and passes the invalidation on to the delegate.
 */
package com.pelvivio.look_cam.repository.media

import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.repository.cache.RepositoryCachePolicy
import com.pelvivio.look_cam.repository.cache.TtlMemoryCache

/**
 * 本地照片/视频列表内存缓存：加载成功后 TTL 内再次加载直接读缓存。
 */
class CachedMediaRepository(
    private val delegate: MediaRepository,
    nowProvider: () -> Long = { System.currentTimeMillis() },
    private val cachePolicy: RepositoryCachePolicy = RepositoryCachePolicy.Default,
) : MediaRepository {

    // The injected nowProvider is the clock the cache uses to age entries against the policy's
    // TTL, and localMediaMaxEntries bounds how many keys it holds.
    private val mediaCache = TtlMemoryCache<String, List<LocalMediaFile>>(
        maxEntries = cachePolicy.localMediaMaxEntries,
        nowProvider = nowProvider,
    )

    override suspend fun loadLocalPhotos(): AppResult<List<LocalMediaFile>> {
        // A null from getFresh (absent or past localMediaTtlMs) falls through to the delegate,
        // while a cached list returns early as a new Success without calling it.
        mediaCache.getFresh(PHOTO_KEY, cachePolicy.localMediaTtlMs)?.let { cached ->
            return AppResult.Success(cached)
        }
        return fetchLocalPhotos()
    }

    override suspend fun refreshLocalPhotos(): AppResult<List<LocalMediaFile>> {
        // Invalidating first means a failed refresh leaves no stale photo list behind, so the next
        // load also goes to the delegate.
        mediaCache.invalidate(PHOTO_KEY)
        return fetchLocalPhotos()
    }

    override suspend fun loadLocalVideos(): AppResult<List<LocalMediaFile>> {
        mediaCache.getFresh(VIDEO_KEY, cachePolicy.localMediaTtlMs)?.let { cached ->
            return AppResult.Success(cached)
        }
        return fetchLocalVideos()
    }

    override suspend fun refreshLocalVideos(): AppResult<List<LocalMediaFile>> {
        mediaCache.invalidate(VIDEO_KEY)
        return fetchLocalVideos()
    }

    override suspend fun deleteLocalMedia(absolutePath: String): AppResult<Unit> {
        val result = delegate.deleteLocalMedia(absolutePath)
        if (result is AppResult.Success) {
            // The whole cache is cleared rather than one key, since the path may sit in either
            // list; a failed delete leaves the cache untouched.
            invalidateLocalMediaCache()
        }
        return result
    }

    override fun invalidateLocalMediaCache() {
        mediaCache.clear()
        delegate.invalidateLocalMediaCache()
    }

    private suspend fun fetchLocalPhotos(): AppResult<List<LocalMediaFile>> {
        val result = delegate.loadLocalPhotos()
        if (result is AppResult.Success) {
            // An Error result is returned unchanged and not stored.
            mediaCache.put(PHOTO_KEY, result.data)
        }
        return result
    }

    private suspend fun fetchLocalVideos(): AppResult<List<LocalMediaFile>> {
        val result = delegate.loadLocalVideos()
        if (result is AppResult.Success) {
            mediaCache.put(VIDEO_KEY, result.data)
        }
        return result
    }

    private companion object {
        private const val PHOTO_KEY = "photos"
        private const val VIDEO_KEY = "videos"
    }
}
