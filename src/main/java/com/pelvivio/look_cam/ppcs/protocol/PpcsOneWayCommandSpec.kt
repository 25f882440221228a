package com.pelvivio.look_cam.ppcs.protocol

/**
 * Holds an optional timezone offset in hours, which is null unless given.
 */
data class PpcsOneWayCommandSpec(
    val timezoneHours: Int? = null,
)
