/*
 * Picks a connection route for a virtual device after mapping it to its real ID. A null result
 * means no route, and server routes are checked before the direct fallback.
 */
package com.pelvivio.look_cam.ppcs.session

object PpcsRouteResolver {
    private const val OEM_AIBOXCAM = 3
    private const val OEM_BBC = 5
    private const val OEM_LANBIANFU = 6

    fun resolve(
        virtualDeviceId: String,
        deviceIdMapper: PpcsDeviceIdMapper,
        lanSearch: Byte,
        oemId: Int
    ): PpcsConnectRoute? {
        val realDeviceId = deviceIdMapper.virtualToReal(virtualDeviceId)
        // A blank mapped ID yields no route.
        if (realDeviceId.isBlank()) return null
        // Mykj IDs are refused for OEM IDs 3, 5 and 6; for example, oemId 5 with a Mykj ID returns
        // null.
        if (deviceIdMapper.isMykjPlatform(realDeviceId) && isMykjForbidden(oemId)) return null
        return when {
            deviceIdMapper.isMykjPlatform(realDeviceId) -> PpcsConnectRoute.ByServer(
                realDeviceId = realDeviceId,
                lanSearch = lanSearch,
                server = PpcsServerEndpoint.Mykj
            )
            // Non-Mykj IDs that begin with the case-sensitive prefix PPCS go through the PPCS
            // server, and all other IDs connect directly.
            realDeviceId.startsWith("PPCS") -> PpcsConnectRoute.ByServer(
                realDeviceId = realDeviceId,
                lanSearch = lanSearch,
                server = PpcsServerEndpoint.Ppcs
            )
            else -> PpcsConnectRoute.Direct(
                realDeviceId = realDeviceId,
                lanSearch = lanSearch
            )
        }
    }

    fun isMykjForbiddenForDebug(oemId: Int): Boolean = isMykjForbidden(oemId)

    private fun isMykjForbidden(oemId: Int): Boolean {
        return oemId == OEM_AIBOXCAM || oemId == OEM_BBC || oemId == OEM_LANBIANFU
    }
}
