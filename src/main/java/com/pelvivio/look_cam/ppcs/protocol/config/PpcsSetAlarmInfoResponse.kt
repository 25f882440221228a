/*
 * Carries the single integer state code of a SetAlarmInfo response.
 */
package com.pelvivio.look_cam.ppcs.protocol.config

data class PpcsSetAlarmInfoResponse(
    val state: Int,
)
