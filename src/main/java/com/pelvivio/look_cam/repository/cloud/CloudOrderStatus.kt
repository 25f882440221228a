/*
 * Holds only whether a cloud order has been paid.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudOrderStatus(
    val isPaid: Boolean,
)
