/*
 * Shared UTC time zone used to compute the default cloud-delete dates.
 */
package com.pelvivio.look_cam.ui.cloud.delete

import com.pelvivio.look_cam.common.time.utcTimeZone

import java.util.TimeZone

internal val CLOUD_UTC_TIME_ZONE: TimeZone = utcTimeZone()
