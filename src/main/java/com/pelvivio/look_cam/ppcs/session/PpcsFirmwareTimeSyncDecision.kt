/*
 * Pairs an eligibility verdict with the firmware year, which defaults to null.
 */
package com.pelvivio.look_cam.ppcs.session

data class PpcsFirmwareTimeSyncDecision(
    val eligibility: PpcsFirmwareTimeSyncEligibility,
    val firmwareYear: Int? = null
)
