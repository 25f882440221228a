/*
 * Lists the two recording modes: all-day or alarm-only recording.
 */
package com.pelvivio.look_cam.ui.cloud.buy

enum class CloudBuyRecordMode {
  AllDay,
  Alarm,
}
