/*
 * Lists photo and video files from two fixed subdirectories of the cache root, and deletes single
 * files only when they sit inside that root. Both listings go through one helper that filters by
 * extension and sorts newest first. Deletion makes both paths canonical, checks that the target is
 * inside the root, then passes the file to the cloud artifact helper. Failures are logged and
 * turned into empty lists or false rather than thrown.
 */
package com.pelvivio.look_cam.datasource.media

import android.content.Context
import com.pelvivio.look_cam.common.log.Logger
import com.pelvivio.look_cam.datasource.CacheRootPath
import java.io.File

class LocalMediaDataSource(
  private val context: Context,
  private val logger: Logger
) : MediaLocalDataSource {
    private companion object {
        const val TAG = "LocalMediaDataSource"

        const val DIR_PHOTO = "Photo"
        const val DIR_VIDEO = "Video"
    }

    override fun listPhotos(): List<MediaFileEntity> {
        val dir = File(CacheRootPath.get(context), DIR_PHOTO)
        return listFilesSafely(dir, setOf("jpg", "jpeg", "png", "webp"))
    }

    override fun listVideos(): List<MediaFileEntity> {
        val dir = File(CacheRootPath.get(context), DIR_VIDEO)
        return listFilesSafely(dir, setOf("mov", "mp4", "mkv", "3gp"))
    }

    override fun deleteFile(absolutePath: String): Boolean {
        val path = absolutePath.trim()
        if (path.isBlank()) return false

        val root = runCatching { CacheRootPath.get(context).canonicalFile }
            .getOrElse { t ->
                logger.w(TAG, "resolve cache root failed", t)
                return false
            }

        val target = runCatching { File(path).canonicalFile }
            .getOrElse { t ->
                logger.w(TAG, "resolve target file failed: $path", t)
                return false
            }

        // 仅允许删除 cache root 下文件（避免误删任意路径）
        val rootPrefix = root.absolutePath.trimEnd(File.separatorChar) + File.separator
        if (!target.absolutePath.startsWith(rootPrefix)) {
            logger.w(TAG, "refuse delete outside cache root: $path")
            return false
        }

        // A file that is already gone counts as deleted.
        if (!target.exists()) return true
        // Directories and other non-regular entries are refused.
        if (!target.isFile) return false

        // A thrown error and an unsuccessful result both give false; an unsuccessful result also
        // logs each failed path.
        val r = runCatching { CloudDownloadedVideoArtifacts.deleteTargetAndSidecars(target) }
            .getOrElse { t ->
                logger.w(TAG, "delete file failed: ${target.absolutePath}", t)
                return false
            }
        if (!r.isSuccess) {
            logger.w(TAG, "delete file failed: ${r.failedFiles.joinToString(",") { it.absolutePath }}")
        }
        return r.isSuccess
    }

    private fun listFilesSafely(dir: File, allowedExt: Set<String>): List<MediaFileEntity> {
        // A missing directory, a null listing or any exception yields an empty list.
        if (!dir.exists() || !dir.isDirectory) return emptyList()
        return runCatching {
            dir.listFiles()
                ?.asSequence()
                .orEmpty()
                .filter { it.isFile }
                .filter { f ->
                    val ext = f.extension.lowercase()
                    // Lowercasing lets PHOTO.JPG match; names without a dot have a blank extension
                    // and are dropped.
                    ext.isNotBlank() && ext in allowedExt
                }
                .map {
                    MediaFileEntity(
                        path = it.absolutePath,
                        name = it.name,
                        lastModified = it.lastModified(),
                        sizeBytes = it.length()
                    )
                }
                .sortedByDescending { it.lastModified }
                .toList()
        }.getOrElse { t ->
            logger.w(TAG, "list files failed: ${dir.absolutePath}", t)
            emptyList()
        }
    }
}
