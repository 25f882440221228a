/*
 * Reads and writes two raw string entries in an MMKV storage whose ID is in MMKVManager's default
 * migration list. Wi-Fi passwords are kept as one JSON object keyed by SSID inside the Wi-Fi
 * entry, and every access initializes MMKVManager first.
 */
package com.pelvivio.look_cam.datasource.prefs

import android.content.Context

import org.json.JSONObject

object LegacyAppPreferenceStore {
    const val STORAGE_ID = "APPPreference"

    const val KEY_DEVICE_INFO = "g_userDeviceInfo"
    const val KEY_WIFI_INFO = "g_configedWifiInfoKey"

    fun getDeviceInfoRaw(context: Context): String? {
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(STORAGE_ID, KEY_DEVICE_INFO)
    }

    fun setDeviceInfoRaw(context: Context, raw: String) {
        MMKVManager.initialize(context)
        MMKVManager.encode(STORAGE_ID, KEY_DEVICE_INFO, raw)
    }

    fun getWifiInfoRaw(context: Context): String? {
        MMKVManager.initialize(context)
        return MMKVManager.decodeString(STORAGE_ID, KEY_WIFI_INFO)
    }

    fun setWifiInfoRaw(context: Context, raw: String) {
        MMKVManager.initialize(context)
        MMKVManager.encode(STORAGE_ID, KEY_WIFI_INFO, raw)
    }

    fun getSavedWifiPassword(context: Context, ssid: String): String? {
        if (ssid.isBlank()) return ""
        val rawWifiInfo = getWifiInfoRaw(context).orEmpty()
        if (rawWifiInfo.isBlank()) return ""
        // Returns an empty string, not null, for a blank SSID, no stored data, malformed JSON or
        // an unknown SSID, because optString falls back to an empty string.
        return runCatching { JSONObject(rawWifiInfo).optString(ssid) ?: "" }.getOrDefault("")
    }

    fun saveWifiPassword(context: Context, ssid: String, password: String) {
        if (ssid.isBlank() || password.isBlank()) return
        val rawWifiInfo = getWifiInfoRaw(context).orEmpty()
        // If the stored JSON can't be parsed, it is replaced by a new object, so saving drops
        // every other SSID in that case.
        val json = runCatching { if (rawWifiInfo.isBlank()) JSONObject() else JSONObject(rawWifiInfo) }
            .getOrElse { JSONObject() }
        json.put(ssid, password)
        setWifiInfoRaw(context, json.toString())
    }
}
