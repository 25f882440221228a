/*
 * Maps each property onto a matching getter and setter pair of the preference store, passing the
 * context on every call.
 */
package com.pelvivio.look_cam.datasource.media

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MediaOperatePreferenceStore

/**
 * 媒体操作偏好：委派 [MediaOperatePreferenceStore]。
 */
class MmkvMediaOperatePrefs(
  private val context: Context,
) : MediaOperatePrefs {

  /**
   * Reads are normalised: a stored empty or whitespace-only string comes back as null, and " id "
   * comes back as "id". Writes pass the value through untrimmed. The other two properties follow
   * the same rule.
   */
  override var sharedFilterDeviceId: String?
    get() = MediaOperatePreferenceStore.getSharedFilterDeviceId(context)?.trim()?.takeIf { it.isNotBlank() }
    set(value) = MediaOperatePreferenceStore.setSharedFilterDeviceId(context, value)

  override var lastAlbumOperateDeviceId: String?
    get() = MediaOperatePreferenceStore.getLastAlbumOperateDeviceId(context)?.trim()?.takeIf { it.isNotBlank() }
    set(value) = MediaOperatePreferenceStore.setLastAlbumOperateDeviceId(context, value)

  override var lastDevFileOperateDeviceId: String?
    get() = MediaOperatePreferenceStore.getLastDevFileOperateDeviceId(context)?.trim()?.takeIf { it.isNotBlank() }
    set(value) = MediaOperatePreferenceStore.setLastDevFileOperateDeviceId(context, value)
}
