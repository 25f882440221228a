/*
 * Immutable view of the default network: availability, transport kind and an identifying key.
 */
package com.pelvivio.look_cam.base.network

data class NetworkSnapshot(
    val isAvailable: Boolean,
    val transportType: TransportType,
    val networkKey: String?,
) {
    enum class TransportType {
        Wifi,
        Cellular,
        Ethernet,
        Other,
        None,
    }
}
