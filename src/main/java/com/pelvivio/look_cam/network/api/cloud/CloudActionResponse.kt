/*
 * Holds a success flag defaulting to false, plus an optional result string.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.pelvivio.look_cam.network.internal.LenientString

data class CloudActionResponse(val success: Boolean = false, @LenientString val result: String? = null)
