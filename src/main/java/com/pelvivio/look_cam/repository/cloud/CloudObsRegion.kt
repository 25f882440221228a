/*
 * Describes a storage region by key, display label resource id, bucket name and endpoint.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudObsRegion(
    val key: String,
    val labelResId: Int,
    val bucketName: String,
    val endPoint: String,
)
