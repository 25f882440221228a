/*
 * Holds the device filter text: a main line and an optional second line.
 */
package com.pelvivio.look_cam.ui.widget

data class DeviceFilterPresentation(
    val primaryText: String,
    val secondaryText: String? = null
)
