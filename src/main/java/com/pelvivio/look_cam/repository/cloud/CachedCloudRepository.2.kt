/*
 * Holds a shared UTC time zone and a cloud device-id normalizer that trims whitespace.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.common.time.utcTimeZone

import java.util.TimeZone

internal val CLOUD_UTC_TIME_ZONE: TimeZone = utcTimeZone()

internal fun String.normalizedCacheDeviceId(): String = trim()
