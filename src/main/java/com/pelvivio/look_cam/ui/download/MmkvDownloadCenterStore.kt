/*
 * Persists download history and speed-limit settings in a named MMKV storage, with the history
 * kept as one JSON string of the record list. Every method calls MMKVManager.initialize(context)
 * before touching storage, so callers need no separate setup step. Loading returns an empty list
 * for missing, blank or undecodable history instead of failing.
 */
package com.pelvivio.look_cam.ui.download

import android.content.Context

import com.pelvivio.look_cam.datasource.prefs.MMKVManager

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class MmkvDownloadCenterStore(
    private val context: Context,
    private val json: Json = Json {
        /**
         * Lets stored history that carries fields DownloadTaskRecord no longer declares still
         * decode.
         */
        ignoreUnknownKeys = true
        /**
         * Writes default-valued fields too, so saved JSON holds every field explicitly.
         */
        encodeDefaults = true
    },
) : DownloadCenterStore {

    override fun loadHistory(): List<DownloadTaskRecord> {
        MMKVManager.initialize(context)
        // A missing key yields null, which orEmpty turns into an empty string; a whitespace-only
        // value trims to empty; both then take the early return below.
        val rawValue = MMKVManager.decodeString(STORAGE_ID, KEY_HISTORY, null)?.trim().orEmpty()
        if (rawValue.isBlank()) {
            return emptyList()
        }
        // Corrupt or incompatible stored history is treated as empty.
        return runCatching {
            json.decodeFromString(ListSerializer(DownloadTaskRecord.serializer()), rawValue)
        }.getOrElse { emptyList() }
    }

    override fun saveHistory(tasks: List<DownloadTaskRecord>) {
        MMKVManager.initialize(context)
        MMKVManager.encode(
            storageId = STORAGE_ID,
            key = KEY_HISTORY,
            value = json.encodeToString(ListSerializer(DownloadTaskRecord.serializer()), tasks),
        )
    }

    override fun getEnabled(): Boolean {
        MMKVManager.initialize(context)
        // Reads false when the key was never written.
        return MMKVManager.decodeBool(STORAGE_ID, KEY_SPEED_LIMIT_ENABLED, false)
    }

    override fun getLimitKbps(): Int {
        MMKVManager.initialize(context)
        // Reads 0 when the key was never written.
        return MMKVManager.decodeInt(STORAGE_ID, KEY_SPEED_LIMIT_KBPS, 0)
    }

    private companion object {
        const val STORAGE_ID = "download_center_store"
        const val KEY_HISTORY = "download_history_v1"
        const val KEY_SPEED_LIMIT_ENABLED = "speed_limit_enabled"
        const val KEY_SPEED_LIMIT_KBPS = "speed_limit_kbps"
    }
}
