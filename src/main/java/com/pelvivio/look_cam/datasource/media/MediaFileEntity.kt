/*
 * Immutable value describing one file, read at listing time.
 */
package com.pelvivio.look_cam.datasource.media

data class MediaFileEntity(
  val path: String,
  val name: String,
  val lastModified: Long,
  val sizeBytes: Long
)
