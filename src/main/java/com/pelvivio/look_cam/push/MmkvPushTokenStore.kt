/*
 * Stores push-related state in one MMKV storage: the current FCM token, the last token that was
 * uploaded, the set of device ids sent in the last upload and the time of that upload. Each
 * accessor reads or writes its own key through MMKVManager. Token reads and writes are both
 * normalized, so a blank or whitespace-only token is handled as null on either side.
 */
package com.pelvivio.look_cam.push

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager

/**
 * MMKV 推送持久化存储
 *
 * 负责什么：
 * - 持久化 token、上传设备快照、最近上传成功时间。
 */
class MmkvPushTokenStore(context: Context) : PushTokenStore {
    /**
     * Initialization runs in the constructor, so every read and write below happens after it.
     */
    init {
        MMKVManager.initialize(context)
    }

    /**
     * A stored value such as "  " is returned as null, so callers only see null or a non-blank
     * trimmed token.
     */
    override fun readFcmToken(): String? {
        return MMKVManager.decodeString(STORAGE_ID, KEY_FCM_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    /**
     * Whitespace is trimmed before storing, and a blank token is passed to encode as null.
     */
    override fun writeFcmToken(token: String?) {
        MMKVManager.encode(STORAGE_ID, KEY_FCM_TOKEN, token?.trim()?.takeIf { it.isNotBlank() })
    }

    override fun readLastUploadedFcmToken(): String? {
        return MMKVManager.decodeString(STORAGE_ID, KEY_LAST_UPLOADED_FCM_TOKEN, null)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    override fun writeLastUploadedFcmToken(token: String?) {
        MMKVManager.encode(STORAGE_ID, KEY_LAST_UPLOADED_FCM_TOKEN, token?.trim()?.takeIf { it.isNotBlank() })
    }

    /**
     * Returns an empty set when nothing is stored, and orEmpty also turns a null result into an
     * empty set.
     */
    override fun readUploadedDeviceIdsSnapshot(): Set<String> {
        return MMKVManager.decodeStringSet(STORAGE_ID, KEY_UPLOADED_DEVICE_IDS, emptySet()).orEmpty()
    }

    override fun writeUploadedDeviceIdsSnapshot(deviceIds: Set<String>) {
        MMKVManager.encode(STORAGE_ID, KEY_UPLOADED_DEVICE_IDS, deviceIds)
    }

    /**
     * Returns 0 when no upload time has been written.
     */
    override fun readLastUploadAtMs(): Long {
        return MMKVManager.decodeLong(STORAGE_ID, KEY_LAST_UPLOAD_AT, 0L)
    }

    override fun writeLastUploadAtMs(value: Long) {
        MMKVManager.encode(STORAGE_ID, KEY_LAST_UPLOAD_AT, value)
    }

    /**
     * All keys share one storage id.
     */
    private companion object {
        private const val STORAGE_ID = "PUSHPrefs"
        private const val KEY_FCM_TOKEN = "fcm_token"
        private const val KEY_LAST_UPLOADED_FCM_TOKEN = "last_uploaded_fcm_token"
        private const val KEY_UPLOADED_DEVICE_IDS = "uploaded_device_ids"
        private const val KEY_LAST_UPLOAD_AT = "last_upload_at_ms"
    }
}
