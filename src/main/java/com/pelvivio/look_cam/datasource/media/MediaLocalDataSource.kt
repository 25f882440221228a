/*
 * Listing returns entries for photos and videos; deletion reports success as a boolean.
 */
package com.pelvivio.look_cam.datasource.media

interface MediaLocalDataSource {
  fun listPhotos(): List<MediaFileEntity>
  fun listVideos(): List<MediaFileEntity>

  /**
   * 删除文件（仅允许删除 CacheRootPath 下的文件）。
   */
  fun deleteFile(absolutePath: String): Boolean
}
