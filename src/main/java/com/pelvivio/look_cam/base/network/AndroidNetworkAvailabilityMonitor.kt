/*
 * Turns the device's default network into NetworkSnapshot values, both on demand and through a
 * listener. Polling reads the active network on each call, while register attaches a
 * default-network callback that pushes snapshots to the listener until unregistered. Every
 * snapshot, polled or pushed, comes from snapshotFor, so the availability and transport rules live
 * in one place.
 */
package com.pelvivio.look_cam.base.network

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class AndroidNetworkAvailabilityMonitor(
    private val connectivityManager: ConnectivityManager,
) : NetworkAvailabilityMonitor {
    override fun isNetworkAvailable(): Boolean = currentSnapshot().isAvailable

    /**
     * No caching: each call asks for activeNetwork again, and a null result gives the unavailable
     * snapshot.
     */
    override fun currentSnapshot(): NetworkSnapshot = snapshotFor(connectivityManager.activeNetwork)

    override fun register(listener: NetworkAvailabilityListener): NetworkAvailabilityRegistration {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                listener.onSnapshotChanged(snapshotFor(network))
            }

            override fun onLost(network: Network) {
                // Re-reads the active network instead of describing the lost one, so the listener
                // gets whatever is now default, or the unavailable snapshot.
                listener.onSnapshotChanged(currentSnapshot())
            }

            override fun onUnavailable() {
                // Same unavailable snapshot that snapshotFor returns for a null network.
                listener.onSnapshotChanged(
                    NetworkSnapshot(
                        isAvailable = false,
                        transportType = NetworkSnapshot.TransportType.None,
                        networkKey = null,
                    ),
                )
            }
        }
        connectivityManager.registerDefaultNetworkCallback(callback)
        return object : NetworkAvailabilityRegistration {
            override fun unregister() {
                // unregisterNetworkCallback throws for a callback that is not registered, so
                // repeat unregister calls are swallowed here.
                runCatching {
                    connectivityManager.unregisterNetworkCallback(callback)
                }
            }
        }
    }

    private fun snapshotFor(network: Network?): NetworkSnapshot {
        if (network == null) {
            return NetworkSnapshot(
                isAvailable = false,
                transportType = NetworkSnapshot.TransportType.None,
                networkKey = null,
            )
        }
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        // Missing capabilities count as unavailable, and so does any network without internet
        // capability.
        val isAvailable = capabilities?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
        // Checks run in order, so a network with both Wifi and cellular transports is reported as
        // Wifi.
        val transportType = when {
            capabilities == null -> NetworkSnapshot.TransportType.None
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkSnapshot.TransportType.Wifi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkSnapshot.TransportType.Cellular
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkSnapshot.TransportType.Ethernet
            else -> NetworkSnapshot.TransportType.Other
        }
        return NetworkSnapshot(
            isAvailable = isAvailable,
            transportType = transportType,
            networkKey = network.toString(),
        )
    }
}
