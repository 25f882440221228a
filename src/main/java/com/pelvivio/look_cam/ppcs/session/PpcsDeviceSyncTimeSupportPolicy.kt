/*
 * Answers, per device ID, whether device time sync is supported.
 */
package com.pelvivio.look_cam.ppcs.session

interface PpcsDeviceSyncTimeSupportPolicy {
    fun supports(deviceId: String): Boolean
}
