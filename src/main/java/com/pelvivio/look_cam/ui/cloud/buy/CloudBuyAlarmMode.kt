/*
 * Lists the two alarm modes a cloud purchase can choose between.
 */
package com.pelvivio.look_cam.ui.cloud.buy

enum class CloudBuyAlarmMode {
  PicturePush,
  AlarmRecord,
}
