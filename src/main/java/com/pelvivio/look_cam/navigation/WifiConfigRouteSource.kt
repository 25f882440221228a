/*
 * Three origins a WifiConfigRoute records, serialized by name as part of that route.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
enum class WifiConfigRouteSource { AddDeviceLan, AddDeviceAp, DeviceSettings }
