/*
 * Persists last preview times in MMKV as one string, one line per device with the ID and time
 * split by a tab. Writes drop blank IDs and non-positive times, keep the newest entries, and
 * remove the key when none remain. Reads skip malformed lines, and each call initializes
 * MMKVManager first.
 */
package com.pelvivio.look_cam.datasource.device

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager

internal class MmkvDeviceUsageStore(
    private val context: Context,
) : DeviceUsageStore {

    override fun readLastPreviewTimes(): Map<String, Long> {
        MMKVManager.initialize(context)
        // A missing value becomes an empty string, so absent and blank data both give an empty
        // map.
        val raw = MMKVManager.decodeString(STORAGE_ID, KEY_LAST_PREVIEW_TIMES)
            .orEmpty()
        if (raw.isBlank()) return emptyMap()
        return raw.lineSequence()
            .mapNotNull { line ->
                val parts = line.split(FIELD_SEPARATOR, limit = 2)
                val deviceId = parts.getOrNull(0)?.trim().orEmpty()
                val timestamp = parts.getOrNull(1)?.trim()?.toLongOrNull()
                // Lines with no tab, a non-numeric time, or a time of zero or less are dropped,
                // and for a repeated ID the later line wins.
                if (deviceId.isBlank() || timestamp == null || timestamp <= 0L) {
                    null
                } else {
                    deviceId to timestamp
                }
            }
            .toMap()
    }

    override fun writeLastPreviewTimes(values: Map<String, Long>) {
        MMKVManager.initialize(context)
        val raw = values.asSequence()
            .mapNotNull { (deviceId, timestamp) ->
                val normalizedId = deviceId.trim()
                if (normalizedId.isBlank() || timestamp <= 0L) null else normalizedId to timestamp
            }
            .sortedByDescending { it.second }
            .take(MAX_ENTRIES)
            .joinToString(ENTRY_SEPARATOR) { (deviceId, timestamp) ->
                "$deviceId$FIELD_SEPARATOR$timestamp"
            }
        if (raw.isBlank()) {
            MMKVManager.removeValueForKey(STORAGE_ID, KEY_LAST_PREVIEW_TIMES)
            return
        }
        MMKVManager.encode(STORAGE_ID, KEY_LAST_PREVIEW_TIMES, raw)
    }

    private companion object {
        const val STORAGE_ID = "device_usage_store"
        const val KEY_LAST_PREVIEW_TIMES = "last_preview_times"
        const val MAX_ENTRIES = 200
        const val FIELD_SEPARATOR = "\t"
        const val ENTRY_SEPARATOR = "\n"
    }
}
