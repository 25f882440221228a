/*
 * Holds a TF video list page with every field required and non-null.
 */
package com.pelvivio.look_cam.ppcs.protocol.storage

data class PpcsTfVideoListResponse(
    val page: Int,
    val count: Int,
    val allCount: Int,
    val result: Int,
    val items: List<PpcsTfVideoListItemResponse>,
)
