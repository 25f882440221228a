/*
 * Contract for listing local photos and videos and deleting a file by absolute path. Its refresh
 * and invalidation defaults suit implementations that hold no cache.
 */
package com.pelvivio.look_cam.repository.media

import com.pelvivio.look_cam.common.result.AppResult

interface MediaRepository {
    suspend fun loadLocalPhotos(): AppResult<List<LocalMediaFile>>
    suspend fun loadLocalVideos(): AppResult<List<LocalMediaFile>>
    suspend fun deleteLocalMedia(absolutePath: String): AppResult<Unit>

    /** 强制重新加载；默认实现直接调用 loadLocalPhotos */
    suspend fun refreshLocalPhotos(): AppResult<List<LocalMediaFile>> = loadLocalPhotos()

    suspend fun refreshLocalVideos(): AppResult<List<LocalMediaFile>> = loadLocalVideos()

    /**
     * The default does nothing; CachedMediaRepository overrides it to clear its stored lists.
     */
    fun invalidateLocalMediaCache() = Unit
}
