/*
 * Implements PpcsDeviceIdMapper as a stateless singleton that forwards both the virtual-to-real id
 * conversion and the Mykj platform check to PpcsIdConverter.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.ppcs.PpcsIdConverter

object DefaultPpcsDeviceIdMapper : PpcsDeviceIdMapper {
    override fun virtualToReal(virtualDeviceId: String): String =
        PpcsIdConverter.virtualToReal(virtualDeviceId)

    override fun isMykjPlatform(realDeviceId: String): Boolean =
        PpcsIdConverter.isMykjPlatform(realDeviceId)
}
