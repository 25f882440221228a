/*
 * UI model for one service option, its price and purchased state.
 */
package com.pelvivio.look_cam.ui.cloud.buy

data class CloudBuyPictureUi(
  val serviceId: String,
  val price: String,
  val purchased: Boolean,
)
