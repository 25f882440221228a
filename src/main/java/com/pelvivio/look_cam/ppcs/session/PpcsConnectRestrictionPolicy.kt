/*
 * Resolves a virtual and a real device id to a session state or null. The None policy returns null
 * for every pair.
 */
package com.pelvivio.look_cam.ppcs.session

interface PpcsConnectRestrictionPolicy {
    fun resolve(virtualDeviceId: String, realDeviceId: String): PpcsSessionState?

    data object None : PpcsConnectRestrictionPolicy {
        override fun resolve(virtualDeviceId: String, realDeviceId: String): PpcsSessionState? = null
    }
}
