/*
 * Holds the shared JSON configurations for commands and converts a JSON-renderable request into a
 * session PpcsCommandRequest.
 */
@file:JvmName("PpcsJsonCommandRequestKt")

package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.common.time.TimeUtil
import com.pelvivio.look_cam.ppcs.session.PpcsCommandRequest
import kotlinx.serialization.json.Json

val ppcsCommandJson = Json {
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Ignores unknown keys, accepts non-strict JSON, and replaces invalid or null inputs with defaults
 * where it can.
 */
val ppcsCommandResponseJson = Json {
    ignoreUnknownKeys = true
    explicitNulls = false
    isLenient = true
    coerceInputValues = true
}

/**
 * The timezone default is computed at each call, so it follows the device's offset at the moment
 * of sending.
 */
fun PpcsJsonCommandRequest.toCommandRequest(
    virtualDeviceId: String,
    waitForCmd: String?,
    timeoutMs: Long,
    timezoneHours: Int = TimeUtil.currentTimezoneOffsetHours(),
): PpcsCommandRequest = PpcsCommandRequest(
    virtualDeviceId = virtualDeviceId,
    request = toJsonObject(),
    waitForCmd = waitForCmd,
    timeoutMs = timeoutMs,
    timezoneHours = timezoneHours,
)
