/*
 * Holds the render-ready form of the settings list, with text already resolved to plain strings.
 */
package com.pelvivio.look_cam.ui.device.settings

internal sealed interface DeviceSettingsRenderItem {
    data class Header(
        val title: String,
    ) : DeviceSettingsRenderItem

    /**
     * Keeps the source item next to its resolved text, icon and flags.
     */
    data class Row(
        val item: DeviceSettingsItemUi,
        val title: String,
        val summary: String?,
        val iconRes: Int?,
        val destructive: Boolean,
        val navigation: Boolean,
        val clickable: Boolean,
    ) : DeviceSettingsRenderItem
}
