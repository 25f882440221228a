/*
 * The three possible verdicts on whether firmware allows time sync.
 */
package com.pelvivio.look_cam.ppcs.session

enum class PpcsFirmwareTimeSyncEligibility {
    Supported,
    Legacy,
    Unknown
}
