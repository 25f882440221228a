/*
 * Describes one command for a virtual device, the reply to await and its timeout. The timezone
 * defaults to the current offset.
 */
package com.pelvivio.look_cam.ppcs.session

import com.pelvivio.look_cam.common.time.TimeUtil
import org.json.JSONObject

data class PpcsCommandRequest(
    val virtualDeviceId: String,
    val request: JSONObject,
    val waitForCmd: String?,
    val timeoutMs: Long,
    val timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
)
