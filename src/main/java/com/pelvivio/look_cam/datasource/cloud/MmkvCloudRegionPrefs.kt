/*
 * Implements CloudRegionPrefs by forwarding every call to CloudRegionPreferenceStore. The region
 * key and region source are stored per device, under the id after trimming and
 * PpcsIdConverter.realToVirtual conversion. The last time-zone id is one global value with no
 * device key. A blank device id makes getters return null and setters do nothing. Text read back
 * is trimmed, and blank results are reported as null.
 */
package com.pelvivio.look_cam.datasource.cloud

import android.content.Context

import com.pelvivio.look_cam.datasource.prefs.CloudRegionPreferenceStore
import com.pelvivio.look_cam.ppcs.PpcsIdConverter

class MmkvCloudRegionPrefs(private val context: Context) : CloudRegionPrefs {

    override fun getSavedRegionKey(deviceId: String): String? {
        val key = normalizeDeviceId(deviceId)
        if (key.isBlank()) return null
        // Trimming on read means a value saved with surrounding spaces comes back without them,
        // and a whitespace-only value reads as null.
        return CloudRegionPreferenceStore.getSavedRegionKey(context, key)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    override fun setSavedRegionKey(deviceId: String, regionKey: String?) {
        val key = normalizeDeviceId(deviceId)
        if (key.isBlank()) return
        CloudRegionPreferenceStore.setSavedRegionKey(context, key, regionKey)
    }

    override fun getSavedRegionSource(deviceId: String): CloudObsRegionSource? {
        val key = normalizeDeviceId(deviceId)
        if (key.isBlank()) return null
        // The store keeps the raw value written by setSavedRegionSource, so a saved source is read
        // back through CloudObsRegionSource.fromValue.
        return CloudObsRegionSource.fromValue(
            CloudRegionPreferenceStore.getSavedRegionSource(context, key)
        )
    }

    override fun setSavedRegionSource(deviceId: String, source: CloudObsRegionSource?) {
        val key = normalizeDeviceId(deviceId)
        if (key.isBlank()) return
        // A null source is passed to the store as a null value.
        CloudRegionPreferenceStore.setSavedRegionSource(context, key, source?.value)
    }

    override fun getLastTimeZoneId(): String? {
        return CloudRegionPreferenceStore.getLastTimeZoneId(context)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
    }

    override fun setLastTimeZoneId(zoneId: String?) {
        CloudRegionPreferenceStore.setLastTimeZoneId(context, zoneId)
    }

    /**
     * Returns "" for a blank id so that every caller's isBlank check skips the store instead of
     * converting an empty id.
     */
    private fun normalizeDeviceId(deviceId: String): String {
        val raw = deviceId.trim()
        if (raw.isBlank()) return ""
        return PpcsIdConverter.realToVirtual(raw)
    }
}
