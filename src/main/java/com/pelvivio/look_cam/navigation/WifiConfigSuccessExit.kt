/*
 * Two exits WifiConfigRoute can take after success, serialized by name with the route.
 */
package com.pelvivio.look_cam.navigation

import kotlinx.serialization.Serializable

@Serializable
enum class WifiConfigSuccessExit { PopBack, PopToTopLevelRoot }
