/*
 * Contract for polling network state or subscribing to its changes through a listener.
 */
package com.pelvivio.look_cam.base.network

interface NetworkAvailabilityMonitor {
    fun isNetworkAvailable(): Boolean

    fun currentSnapshot(): NetworkSnapshot

    fun register(listener: NetworkAvailabilityListener): NetworkAvailabilityRegistration
}
