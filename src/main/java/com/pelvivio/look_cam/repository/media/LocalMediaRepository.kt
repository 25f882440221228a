/*
 * Adapts MediaLocalDataSource to MediaRepository by copying each listed file's path, name,
 * lastModified and sizeBytes into a LocalMediaFile. BaseRepository's safeCall or safeCallResult
 * turns each block into the AppResult. Nothing is cached here, and invalidateLocalMediaCache keeps
 * the interface's empty default.
 */
package com.pelvivio.look_cam.repository.media

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.base.repository.BaseRepository
import com.pelvivio.look_cam.common.result.AppResult
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.datasource.media.MediaLocalDataSource

class LocalMediaRepository(
    private val localDataSource: MediaLocalDataSource,
) : BaseRepository(), MediaRepository {

    override suspend fun loadLocalPhotos(): AppResult<List<LocalMediaFile>> = safeCall {
        // The list keeps the order listPhotos returns, with no sorting or filtering applied here.
        localDataSource.listPhotos().map { file ->
            LocalMediaFile(
                path = file.path,
                name = file.name,
                lastModified = file.lastModified,
                sizeBytes = file.sizeBytes,
            )
        }
    }

    override suspend fun loadLocalVideos(): AppResult<List<LocalMediaFile>> = safeCall {
        localDataSource.listVideos().map { file ->
            LocalMediaFile(
                path = file.path,
                name = file.name,
                lastModified = file.lastModified,
                sizeBytes = file.sizeBytes,
            )
        }
    }

    override suspend fun deleteLocalMedia(absolutePath: String): AppResult<Unit> = safeCallResult {
        // safeCallResult takes a block that already yields an AppResult, so a false from
        // deleteFile becomes an Error carrying the media_delete_failed string resource instead of
        // a Success.
        if (localDataSource.deleteFile(absolutePath)) {
            AppResult.Success(Unit)
        } else {
            AppResult.Error(message = UiText.Resource(R.string.media_delete_failed))
        }
    }
}
