/*
 * Carries cloud service status: end time as text, an open flag, and optional fields that default
 * to zero or null.
 */
package com.pelvivio.look_cam.repository.cloud

data class CloudIndexInfo(
    val endTime: String,
    val userIsOpen: Boolean,
    val serviceIsTimeout: Int = 0,
    val recordType: Int? = null,
    val saveDay: Int? = null,
    val price: String? = null,
)
