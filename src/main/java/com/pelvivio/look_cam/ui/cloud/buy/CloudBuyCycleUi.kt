/*
 * UI model for one storage-period option and whether it is selected.
 */
package com.pelvivio.look_cam.ui.cloud.buy

data class CloudBuyCycleUi(
  val saveDay: Int,
  val selected: Boolean,
)
