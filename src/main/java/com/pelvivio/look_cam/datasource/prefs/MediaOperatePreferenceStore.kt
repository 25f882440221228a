/*
 * Keeps three device IDs, each alone in its own MMKV storage under a key equal to that storage's
 * ID. All three storage IDs are in MMKVManager's default migration list, so the initialize call at
 * the start of each accessor imports any SharedPreferences file with these names.
 */
package com.pelvivio.look_cam.datasource.prefs

import android.content.Context

object MediaOperatePreferenceStore {
    const val SHARED_FILTER_STORAGE_ID = "g_sharedFilterOperateDevid"
    const val LAST_ALBUM_STORAGE_ID = "g_lastAlbumOperateDevid"
    const val LAST_DEV_FILE_STORAGE_ID = "g_lastDevFileOperateDevid"

    /**
     * Returns null when nothing is stored, including after a set with null or blank input.
     */
    fun getSharedFilterDeviceId(context: Context): String? {
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(SHARED_FILTER_STORAGE_ID, SHARED_FILTER_STORAGE_ID)
    }

    fun setSharedFilterDeviceId(context: Context, deviceId: String?) {
        MMKVManager.initialize(context)
        // isNullOrBlank treats null and whitespace-only input the same, and both delete the entry.
        // Any other input is stored trimmed, so " d1 " becomes "d1".
        if (deviceId.isNullOrBlank()) {
            MMKVManager.removeValueForKey(SHARED_FILTER_STORAGE_ID, SHARED_FILTER_STORAGE_ID)
        } else {
            MMKVManager.encode(SHARED_FILTER_STORAGE_ID, SHARED_FILTER_STORAGE_ID, deviceId.trim())
        }
    }

    fun getLastAlbumOperateDeviceId(context: Context): String? {
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(LAST_ALBUM_STORAGE_ID, LAST_ALBUM_STORAGE_ID)
    }

    fun setLastAlbumOperateDeviceId(context: Context, deviceId: String?) {
        MMKVManager.initialize(context)
        if (deviceId.isNullOrBlank()) {
            MMKVManager.removeValueForKey(LAST_ALBUM_STORAGE_ID, LAST_ALBUM_STORAGE_ID)
        } else {
            MMKVManager.encode(LAST_ALBUM_STORAGE_ID, LAST_ALBUM_STORAGE_ID, deviceId.trim())
        }
    }

    fun getLastDevFileOperateDeviceId(context: Context): String? {
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(LAST_DEV_FILE_STORAGE_ID, LAST_DEV_FILE_STORAGE_ID)
    }

    fun setLastDevFileOperateDeviceId(context: Context, deviceId: String?) {
        MMKVManager.initialize(context)
        if (deviceId.isNullOrBlank()) {
            MMKVManager.removeValueForKey(LAST_DEV_FILE_STORAGE_ID, LAST_DEV_FILE_STORAGE_ID)
        } else {
            MMKVManager.encode(LAST_DEV_FILE_STORAGE_ID, LAST_DEV_FILE_STORAGE_ID, deviceId.trim())
        }
    }
}
