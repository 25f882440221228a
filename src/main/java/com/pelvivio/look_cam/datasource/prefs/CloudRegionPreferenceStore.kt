/*
 * Stores each device's cloud region choice and its source, plus one app-wide time zone ID, in a
 * single MMKV storage, and calls MMKVManager.initialize before every read and write. Device IDs
 * are trimmed first, and a blank ID makes reads return null and writes do nothing. Each device
 * gets two entries, each named by a prefix plus the trimmed ID. Setters trim the value and delete
 * the entry when the value is null or blank, so no blank value is ever stored.
 */
package com.pelvivio.look_cam.datasource.prefs

import android.content.Context

object CloudRegionPreferenceStore {
    const val STORAGE_ID = "g_cloudRegionSelection"

    private const val REGION_KEY_PREFIX = "saved_region_"
    private const val REGION_SOURCE_KEY_PREFIX = "saved_region_source_"
    private const val LAST_TIME_ZONE_ID_KEY = "last_time_zone_id"

    /**
     * Trimming first means " abc" and "abc" read the same entry. Returns null when nothing is
     * stored for that device.
     */
    fun getSavedRegionKey(context: Context, deviceId: String): String? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return null
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(STORAGE_ID, buildSavedRegionKey(normalizedDeviceId))
    }

    fun setSavedRegionKey(context: Context, deviceId: String, regionKey: String?) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return

        MMKVManager.initialize(context)
        // Example: " eu " is stored as "eu", while null or "  " removes the key.
        val normalizedRegionKey = regionKey?.trim()?.takeIf { it.isNotBlank() }
        val storageKey = buildSavedRegionKey(normalizedDeviceId)
        if (normalizedRegionKey == null) {
            MMKVManager.removeValueForKey(STORAGE_ID, storageKey)
        } else {
            MMKVManager.encode(STORAGE_ID, storageKey, normalizedRegionKey)
        }
    }

    fun getSavedRegionSource(context: Context, deviceId: String): String? {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return null
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(STORAGE_ID, buildSavedRegionSourceKey(normalizedDeviceId))
    }

    fun setSavedRegionSource(context: Context, deviceId: String, source: String?) {
        val normalizedDeviceId = deviceId.trim()
        if (normalizedDeviceId.isBlank()) return

        MMKVManager.initialize(context)
        val normalizedSource = source?.trim()?.takeIf { it.isNotBlank() }
        val storageKey = buildSavedRegionSourceKey(normalizedDeviceId)
        if (normalizedSource == null) {
            MMKVManager.removeValueForKey(STORAGE_ID, storageKey)
        } else {
            MMKVManager.encode(STORAGE_ID, storageKey, normalizedSource)
        }
    }

    /**
     * The time zone ID is not tied to a device, so there is one value for the whole storage.
     */
    fun getLastTimeZoneId(context: Context): String? {
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(STORAGE_ID, LAST_TIME_ZONE_ID_KEY)
    }

    fun setLastTimeZoneId(context: Context, zoneId: String?) {
        MMKVManager.initialize(context)
        val normalizedZoneId = zoneId?.trim()?.takeIf { it.isNotBlank() }
        if (normalizedZoneId == null) {
            MMKVManager.removeValueForKey(STORAGE_ID, LAST_TIME_ZONE_ID_KEY)
        } else {
            MMKVManager.encode(STORAGE_ID, LAST_TIME_ZONE_ID_KEY, normalizedZoneId)
        }
    }

    /**
     * Both key builders expect an ID that the caller has already trimmed.
     */
    private fun buildSavedRegionKey(deviceId: String): String = REGION_KEY_PREFIX + deviceId

    private fun buildSavedRegionSourceKey(deviceId: String): String =
        REGION_SOURCE_KEY_PREFIX + deviceId
}
