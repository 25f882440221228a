/*
 * Serializable route playing one device file at remotePath; unlike the detail route, the caller
 * chooses its top-level tab.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
data class DeviceFilePlaybackRoute(
  override val topLevelTab: LookCamTopLevelTab,
  val deviceId: String,
  val remotePath: String,
  val fileName: String,
  override val entryToken: String = newRouteEntryToken(),
) : LookCamRoute
