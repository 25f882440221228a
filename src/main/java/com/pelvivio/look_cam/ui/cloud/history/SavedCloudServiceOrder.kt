/*
 * Copies the eight fields of a CloudServiceOrder into a Java-serializable data class and back, so
 * an order can be stored in a Serializable container and rebuilt later with the same values.
 */
package com.pelvivio.look_cam.ui.cloud.history

import com.pelvivio.look_cam.repository.cloud.CloudServiceOrder
import java.io.Serializable

/**
 * Serializable snapshot of the fields of a [CloudServiceOrder].
 */
internal data class SavedCloudServiceOrder(
    val type: Int,
    val deviceId: String,
    val recordType: Int,
    val endTime: String,
    val monthCount: Int,
    val saveDay: String,
    val beginTime: String,
    val orderId: String,
) : Serializable {
    /**
     * Copies field by field from the repository type, so a field added to CloudServiceOrder must
     * also be added here and in toCloudServiceOrder to carry over.
     */
    constructor(order: CloudServiceOrder) : this(
        type = order.type,
        deviceId = order.deviceId,
        recordType = order.recordType,
        endTime = order.endTime,
        monthCount = order.monthCount,
        saveDay = order.saveDay,
        beginTime = order.beginTime,
        orderId = order.orderId,
    )

    fun toCloudServiceOrder(): CloudServiceOrder =
        CloudServiceOrder(
            type = type,
            deviceId = deviceId,
            recordType = recordType,
            endTime = endTime,
            monthCount = monthCount,
            saveDay = saveDay,
            beginTime = beginTime,
            orderId = orderId,
        )
}
