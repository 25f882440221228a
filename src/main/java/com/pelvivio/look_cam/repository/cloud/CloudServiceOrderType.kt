/*
 * Integer codes marking a service order as active, pending or expired.
 */
package com.pelvivio.look_cam.repository.cloud

object CloudServiceOrderType {
    const val ACTIVE = 1
    const val PENDING = 2
    const val EXPIRED = 3
}
