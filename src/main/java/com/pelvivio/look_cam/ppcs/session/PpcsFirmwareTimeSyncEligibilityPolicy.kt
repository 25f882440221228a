/*
 * Turns a possibly null firmware version string into a time-sync decision.
 */
package com.pelvivio.look_cam.ppcs.session

interface PpcsFirmwareTimeSyncEligibilityPolicy {
    fun resolve(firmwareVersion: String?): PpcsFirmwareTimeSyncDecision
}
