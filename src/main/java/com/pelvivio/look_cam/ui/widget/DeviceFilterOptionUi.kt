/*
 * Holds one selectable device for the filter: its id and alias.
 */
package com.pelvivio.look_cam.ui.widget

data class DeviceFilterOptionUi(
    val deviceId: String,
    val alias: String
)
