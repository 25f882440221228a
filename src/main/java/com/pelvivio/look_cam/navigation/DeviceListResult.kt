/*
 * Passes device-change results between screens through a SavedStateHandle on two channels:
 * affected device IDs with a changed flag, and thumbnail device IDs. Notify methods normalize IDs
 * and overwrite the stored list. Consume methods read and normalize the list, and clear it only
 * when it is non-empty, so the same IDs are not returned twice.
 */
package com.pelvivio.look_cam.navigation

import androidx.lifecycle.SavedStateHandle

object DeviceListResult {
    const val CHANGED = "changed"
    const val AFFECTED_DEVICE_IDS = "affected_device_ids"
    const val THUMBNAIL_DEVICE_IDS = "thumbnail_device_ids"

    fun notifyChanged(
        handle: SavedStateHandle,
        vararg deviceIds: String,
    ) {
        notifyChanged(handle, deviceIds.asList())
    }

    fun notifyChanged(
        handle: SavedStateHandle,
        deviceIds: Collection<String>,
    ) {
        val normalizedIds = deviceIds.normalizeIds()
        // The flag is true only if an ID survives normalization, so ["  ", ""] stores false and an
        // empty list.
        handle[CHANGED] = normalizedIds.isNotEmpty()
        // Replaces any unconsumed IDs rather than merging with them.
        handle[AFFECTED_DEVICE_IDS] = ArrayList(normalizedIds)
    }

    fun consumeAffectedDeviceIds(handle: SavedStateHandle): List<String> {
        val affectedDeviceIds = handle.get<ArrayList<String>>(AFFECTED_DEVICE_IDS)
            ?.normalizeIds()
            .orEmpty()
        // An empty read clears nothing, so CHANGED keeps its stored value.
        if (affectedDeviceIds.isNotEmpty()) {
            handle[CHANGED] = false
            handle[AFFECTED_DEVICE_IDS] = ArrayList<String>()
        }
        return affectedDeviceIds
    }

    fun notifyThumbnailChanged(
        handle: SavedStateHandle,
        vararg deviceIds: String,
    ) {
        notifyThumbnailChanged(handle, deviceIds.asList())
    }

    fun notifyThumbnailChanged(
        handle: SavedStateHandle,
        deviceIds: Collection<String>,
    ) {
        val normalizedIds = deviceIds.normalizeIds()
        handle[THUMBNAIL_DEVICE_IDS] = ArrayList(normalizedIds)
    }

    fun consumeThumbnailDeviceIds(handle: SavedStateHandle): List<String> {
        val deviceIds = handle.get<ArrayList<String>>(THUMBNAIL_DEVICE_IDS)
            ?.normalizeIds()
            .orEmpty()
        if (deviceIds.isNotEmpty()) {
            handle[THUMBNAIL_DEVICE_IDS] = ArrayList<String>()
        }
        return deviceIds
    }

    private fun Collection<String>.normalizeIds(): List<String> {
        // Example: [" a ", "a", " "] becomes ["a"], in first-seen order.
        return map { deviceId -> deviceId.trim() }
            .filter { deviceId -> deviceId.isNotBlank() }
            .distinct()
    }
}
