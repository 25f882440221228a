/*
 * Three independent nullable device IDs, each read and written as a property.
 */
package com.pelvivio.look_cam.datasource.media

/**
 * 媒体操作选中设备持久化。
 */
interface MediaOperatePrefs {
  var sharedFilterDeviceId: String?
  var lastAlbumOperateDeviceId: String?
  var lastDevFileOperateDeviceId: String?
}
