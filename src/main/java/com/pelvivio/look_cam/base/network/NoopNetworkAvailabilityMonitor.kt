/*
 * Fallback monitor used when no connectivity service exists. It reports no network on every call,
 * with transport None and a null key, and its registrations never invoke the listener, so
 * unregister has nothing to release.
 */
package com.pelvivio.look_cam.base.network

internal object NoopNetworkAvailabilityMonitor : NetworkAvailabilityMonitor {
    override fun isNetworkAvailable(): Boolean = false

    override fun currentSnapshot(): NetworkSnapshot = NetworkSnapshot(
        isAvailable = false,
        transportType = NetworkSnapshot.TransportType.None,
        networkKey = null,
    )

    override fun register(listener: NetworkAvailabilityListener): NetworkAvailabilityRegistration {
        return object : NetworkAvailabilityRegistration {
            override fun unregister() = Unit
        }
    }
}
