/*
 * Integer codes for all-day video, alarm video and alarm picture records.
 */
package com.pelvivio.look_cam.repository.cloud

object CloudRecordType {
    const val ALL_DAY_VIDEO = 1
    const val ALARM_VIDEO = 2
    const val ALARM_PICTURE = 3
}
