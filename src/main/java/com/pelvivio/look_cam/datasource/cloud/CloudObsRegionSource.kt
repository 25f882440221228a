/*
 * Records how a cloud region was chosen, stored as a string value.
 */
package com.pelvivio.look_cam.datasource.cloud

enum class CloudObsRegionSource(val value: String) {
    Manual("manual"),
    Auto("auto");

    companion object {
        fun fromValue(value: String?): CloudObsRegionSource? {
            // Null, blank or unknown input gives null; " auto " trims to Auto.
            val v = value?.trim().orEmpty()
            if (v.isBlank()) return null
            return entries.firstOrNull { it.value == v }
        }
    }
}
