/*
 * One cloud service order: its device, record type, begin and end times, month count, retention
 * and order id.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudServiceOrder(
    val type: Int,
    val deviceId: String,
    val recordType: Int,
    val endTime: String,
    val monthCount: Int,
    val saveDay: String,
    val beginTime: String,
    val orderId: String,
)
