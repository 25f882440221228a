/*
 * Single top-level route object for the Device tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data object DeviceHomeRoute : LookCamTopLevelRoute {
  override val topLevelTab: LookCamTopLevelTab = LookCamTopLevelTab.Device
  /**
   * Constant, unlike routes whose token defaults to newRouteEntryToken().
   */
  override val entryToken: String = "device-home"
}
