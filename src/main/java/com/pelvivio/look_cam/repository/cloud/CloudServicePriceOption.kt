/*
 * Carries one cloud service offer's retention days, month count, price and end time as read-only
 * values.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudServicePriceOption(
    val serviceId: String,
    val recordType: Int,
    val saveDay: Int,
    val monthCount: Int,
    val price: String,
    val endTime: String
)
