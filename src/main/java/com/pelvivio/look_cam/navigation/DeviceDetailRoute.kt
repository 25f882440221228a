/*
 * Serializable route to one device, identified by id; its tab is always Device.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DeviceDetailRoute(
  val deviceId: String,
  override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute {
  override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
}
