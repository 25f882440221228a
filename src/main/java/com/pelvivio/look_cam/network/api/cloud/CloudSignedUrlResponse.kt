/*
 * Holds a signed file URL and its size; a missing size decodes as 0.
 */
package com.pelvivio.look_cam.network.api.cloud

import com.squareup.moshi.Json

data class CloudSignedUrlResponse(
    @Json(name = "file_url") val fileUrl: String? = null,
    @Json(name = "file_size") val fileSize: Long = 0,
)
