/*
 * Holds one page of cloud file items, with its page number and a total count.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudFilePage(
    val page: Int,
    val totalCount: Int,
    val items: List<CloudFileItem>,
)
