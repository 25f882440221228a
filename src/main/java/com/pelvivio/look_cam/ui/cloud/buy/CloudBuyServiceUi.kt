/*
 * Immutable display values for one cloud service option, including its selected flag.
 */
package com.pelvivio.look_cam.ui.cloud.buy

data class CloudBuyServiceUi(
    val serviceId: String,
    val monthCount: Int,
    val price: String,
    val endTime: String,
    val selected: Boolean,
)
