/*
 * Persists the four multi-preview slots as one JSON string in an MMKV store, turning each entry
 * into an Unset, ExplicitEmpty or Bound record and back. readSlots reads the V2 key, and when it
 * is blank it first builds that key from the four legacy per-slot keys, then parses it. writeSlots
 * pads or trims the list to four slots and overwrites the V2 key. Both public methods run under
 * one lock and initialize MMKV first.
 */
package com.pelvivio.look_cam.ui.device.multi

import android.content.Context
import com.pelvivio.look_cam.datasource.prefs.MMKVManager
import org.json.JSONArray
import org.json.JSONObject

/**
 * 4 路槽位持久化：新 Key [KEY_SLOTS_V2] 为 JSON 数组，每项为 `"deviceId"`（字符串）、`""` 或 `null`。
 * 首次读时若 V2 缺失，则从旧 [KEY_LEGACY_PREFIX]1..4 合并迁移并写入 V2，旧 Key 保留兼容。
 */
class MmkvMultiPreviewSlotStore(
    private val context: Context,
) : MultiPreviewSlotStore {

    /**
     * Serializes reads, migration and writes so two callers cannot both migrate or interleave a
     * write with a read.
     */
    private val lock = Any()

    override fun readSlots(): List<MultiPreviewSlotRecord> = synchronized(lock) {
        MMKVManager.initialize(context)
        val raw = MMKVManager.decodeString(STORAGE_ID, KEY_SLOTS_V2, null)?.trim().orEmpty()
        if (raw.isNotBlank()) {
            parseSlotsFromJson(raw)
        } else {
            // With no legacy ids, migration returns null and the empty string parses to four Unset
            // slots, so nothing is written.
            migrateLegacyV1ToV2Locked().orEmpty()
                .trim()
                .let { parseSlotsFromJson(it) }
        }
    }

    override fun writeSlots(slots: List<MultiPreviewSlotRecord>): Unit = synchronized(lock) {
        MMKVManager.initialize(context)
        val fixed = normalizeSlots(slots)
        val arr = JSONArray()
        fixed.forEach { slot ->
            when (slot) {
                MultiPreviewSlotRecord.Unset -> arr.put(JSONObject.NULL)
                MultiPreviewSlotRecord.ExplicitEmpty -> arr.put("")
                is MultiPreviewSlotRecord.Bound -> arr.put(slot.deviceId.trim())
            }
        }
        MMKVManager.encode(STORAGE_ID, KEY_SLOTS_V2, arr.toString())
    }

    private fun migrateLegacyV1ToV2Locked(): String? {
        val itemList = (1..SLOT_COUNT).map { idx ->
            MMKVManager.decodeString(STORAGE_ID, "$KEY_LEGACY_PREFIX$idx", null)?.trim().orEmpty()
        }
        // Returning null here leaves the V2 key unwritten, so the legacy keys are checked again on
        // the next read.
        if (itemList.none { it.isNotBlank() }) return null
        val arr = JSONArray()
        itemList.forEach { id ->
            if (id.isBlank()) {
                // A blank legacy slot becomes null, which reads back as Unset rather than
                // ExplicitEmpty.
                arr.put(JSONObject.NULL)
            } else {
                arr.put(id)
            }
        }
        val encoded = arr.toString()
        MMKVManager.encode(STORAGE_ID, KEY_SLOTS_V2, encoded)
        return encoded
    }

    private fun parseSlotsFromJson(raw: String): List<MultiPreviewSlotRecord> {
        if (raw.isBlank()) return List(SLOT_COUNT) { MultiPreviewSlotRecord.Unset }
        // Text that is not a JSON array also yields four Unset slots.
        val json = runCatching { JSONArray(raw) }.getOrElse { return List(SLOT_COUNT) { MultiPreviewSlotRecord.Unset } }
        return (0 until SLOT_COUNT).map { i ->
            when {
                i >= json.length() -> MultiPreviewSlotRecord.Unset
                json.isNull(i) -> MultiPreviewSlotRecord.Unset
                else -> {
                    // A non-string entry becomes empty, so ["a", 5] reads as Bound("a"),
                    // ExplicitEmpty, Unset, Unset.
                    val s = runCatching { json.get(i) as? String }.getOrNull()?.trim().orEmpty()
                    if (s.isEmpty()) {
                        MultiPreviewSlotRecord.ExplicitEmpty
                    } else {
                        MultiPreviewSlotRecord.Bound(s)
                    }
                }
            }
        }
    }

    private fun normalizeSlots(slots: List<MultiPreviewSlotRecord>): List<MultiPreviewSlotRecord> {
        if (slots.size == SLOT_COUNT) return slots
        val out = MutableList<MultiPreviewSlotRecord>(SLOT_COUNT) { MultiPreviewSlotRecord.Unset }
        // Longer lists keep their first four entries, and a list of two entries leaves slots 3 and
        // 4 Unset.
        slots.take(SLOT_COUNT).forEachIndexed { i, v -> out[i] = v }
        return out.toList()
    }

    private companion object {
        const val STORAGE_ID = "APPPreference"
        const val SLOT_COUNT = 4

        @Deprecated("Migrated to JSON array; kept for read fallback only.")
        const val KEY_SLOTS_V2 = "g_multiplaySlotsV2"

        const val KEY_LEGACY_PREFIX = "g_multiplayDevidKey"
    }
}
