/*
 * Describes how to reach a device: Direct connects by the real ID alone, while ByServer also
 * carries the server endpoint to connect through.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsConnectRoute {
    val realDeviceId: String
    val lanSearch: Byte

    data class Direct(
        override val realDeviceId: String,
        override val lanSearch: Byte
    ) : PpcsConnectRoute

    data class ByServer(
        override val realDeviceId: String,
        override val lanSearch: Byte,
        val server: PpcsServerEndpoint
    ) : PpcsConnectRoute
}
