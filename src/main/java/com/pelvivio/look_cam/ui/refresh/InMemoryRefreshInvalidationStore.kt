/*
 * Records refresh invalidations in memory and publishes them as a map through a StateFlow.
 * markDirty stamps each invalidation with the current time and stores it under its device id, or
 * under one shared key when no device is given. latestFor reads back the newest invalidation that
 * applies to a device, or the newest overall.
 */
package com.pelvivio.look_cam.ui.refresh

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * In-memory invalidation store backed by [StateFlow].
 *
 * Using a [StateFlow] map keeps the latest invalidation per device, plus a global one, available
 * to every consumer.
 */
class InMemoryRefreshInvalidationStore(
    private val nowProvider: () -> Long = System::currentTimeMillis,
) : RefreshInvalidationStore {
    private val _invalidations = MutableStateFlow<Map<String, RefreshInvalidation>>(emptyMap())

    override val invalidations: StateFlow<Map<String, RefreshInvalidation>> =
        _invalidations.asStateFlow()

    override fun markDirty(deviceId: String?, reason: PageRefreshReason) {
        // Trimming and mapping blank to null sends both " " and null to the global entry.
        val normalizedDeviceId = deviceId?.trim()?.ifBlank { null }
        val invalidation = RefreshInvalidation(
            deviceId = normalizedDeviceId,
            reason = reason,
            occurredAtMs = nowProvider(),
        )
        _invalidations.update { current ->
            current.toMutableMap().apply {
                // A new invalidation replaces any earlier one under the same key, so only the
                // latest per key is kept.
                put(keyFor(invalidation.deviceId), invalidation)
            }
        }
    }

    override fun latestFor(deviceId: String?): RefreshInvalidation? {
        val normalizedDeviceId = deviceId?.trim()?.ifBlank { null }
        val current = _invalidations.value
        return if (normalizedDeviceId != null) {
            val deviceInvalidation = current[keyFor(normalizedDeviceId)]
            val globalInvalidation = current[keyFor(null)]
            // The newer of the device-specific and the global invalidation wins.
            if (deviceInvalidation == null ||
                globalInvalidation != null && deviceInvalidation.occurredAtMs < globalInvalidation.occurredAtMs
            ) {
                globalInvalidation
            } else {
                deviceInvalidation
            }
        } else {
            // With no device given, the newest entry across all keys, device or global, is
            // returned; an empty map gives null.
            current.values.maxByOrNull { it.occurredAtMs }
        }
    }

    private fun keyFor(deviceId: String?): String = deviceId ?: GLOBAL_KEY

    private companion object {
        private const val GLOBAL_KEY = "__all__"
    }
}
