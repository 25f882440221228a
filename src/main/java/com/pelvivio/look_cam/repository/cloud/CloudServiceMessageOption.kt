/*
 * A service option with its price and whether it opens messages.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudServiceMessageOption(
    val serviceId: String,
    val price: String,
    val isOpenMessage: Boolean,
)
