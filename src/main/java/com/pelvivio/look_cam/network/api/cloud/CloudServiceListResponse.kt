/*
 * Moshi envelope for the cloud service list: a success flag, a result text, and service records
 * that default to an empty list.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.pelvivio.look_cam.network.internal.LenientString

data class CloudServiceListResponse(
    val success: Boolean = false,
    @LenientString
    val result: String? = null,
    val data: List<CloudServiceItemDto> = emptyList(),
)
