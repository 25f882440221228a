package com.pelvivio.look_cam.ppcs.session

/**
 * Maps virtual device IDs to the real device IDs used for network connectivity.
 */
interface PpcsDeviceIdMapper {
    /**
     * Converts a virtual device ID to the real, connectable device ID.
     */
    fun virtualToReal(virtualDeviceId: String): String

    /**
     * Checks if the real device ID uses the Mykj server channel.
     */
    fun isMykjPlatform(realDeviceId: String): Boolean
}
