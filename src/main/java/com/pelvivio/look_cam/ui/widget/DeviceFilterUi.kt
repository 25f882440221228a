/*
 * Turns the current device selection and the option list into the device filter's text.
 * buildDeviceFilterPresentation chooses an option or placeholder text, and
 * formatDevicePresentation splits that option into name and id lines, which the two label helpers
 * reduce to the name alone.
 */
package com.pelvivio.look_cam.ui.widget

fun buildDeviceFilterPresentation(
    selectedDeviceId: String?,
    options: List<DeviceFilterOptionUi>,
    noDeviceText: String,
    allDevicesText: String,
    allowAllDevices: Boolean
): DeviceFilterPresentation {
    // With no options, the no-device text is shown whatever the selection is.
    if (options.isEmpty()) {
        return DeviceFilterPresentation(noDeviceText)
    }
    // Null, empty and whitespace-only ids all count as no selection.
    val selectedId = selectedDeviceId?.trim().orEmpty()
    if (selectedId.isBlank()) {
        return if (allowAllDevices) {
            DeviceFilterPresentation(allDevicesText)
        } else {
            val first = options.first()
            formatDevicePresentation(first.alias, first.deviceId)
        }
    }
    // An id that matches no option falls back to the first option.
    val selected = options.firstOrNull { it.deviceId == selectedId } ?: options.first()
    return formatDevicePresentation(selected.alias, selected.deviceId)
}

fun formatDeviceOptionLabel(alias: String, deviceId: String): String {
    return formatDeviceDisplayName(alias = alias, deviceId = deviceId)
}

fun formatDeviceDisplayName(alias: String, deviceId: String): String {
    return formatDevicePresentation(alias = alias, deviceId = deviceId).primaryText
}

private fun formatDevicePresentation(alias: String, deviceId: String): DeviceFilterPresentation {
    val normalizedId = deviceId.trim()
    val normalizedAlias = alias.trim()
    // Example: alias " Front Door " and id "cam01 " give primary "Front Door" with secondary
    // "cam01". A blank alias gives primary "cam01" and no secondary line.
    val primary = normalizedAlias.ifBlank { normalizedId }
    // The id appears as secondary text only when it differs from the shown name.
    if (primary.isNotBlank() && primary != normalizedId) {
        return DeviceFilterPresentation(primary, normalizedId)
    }
    return DeviceFilterPresentation(primary.ifBlank { normalizedId }, null)
}
