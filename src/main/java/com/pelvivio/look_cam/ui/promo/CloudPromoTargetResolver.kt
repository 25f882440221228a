/*
 * Picks the device a cloud promo points at and turns it into display data: resolveCloudPromoTarget
 * chooses the device, buildCloudPromoTargetUi wraps it in a CloudPromoTargetUi with a localized
 * label, and formatCloudPromoTargetLabel supplies the name text for both label and displayName.
 */
package com.pelvivio.look_cam.ui.promo

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.device.Device
import com.pelvivio.look_cam.ui.device.filter.SharedDeviceSelection

/**
 * Resolves which device the cloud promo should target.
 *
 * The resolver keeps the explicitly selected device first, then the recent device ids in order,
 * and finally the first device of the list.
 */
fun resolveCloudPromoTarget(
    selection: SharedDeviceSelection,
    devices: List<Device>,
    recentDeviceIds: List<String>,
): Device? {
    fun findDevice(deviceId: String?): Device? {
        // Ids are trimmed before matching, so " cam1 " finds the device "cam1"; a null or blank id
        // matches nothing.
        val normalized = deviceId?.trim().orEmpty()
        if (normalized.isBlank()) {
            return null
        }
        return devices.firstOrNull { it.deviceId == normalized }
    }

    val selectedDeviceId = when (selection) {
        is SharedDeviceSelection.Device -> selection.deviceId
        else -> null
    }

    // A selected id that matches no listed device falls through to the recent ids, and an empty
    // device list gives null.
    return findDevice(selectedDeviceId)
        ?: recentDeviceIds.firstNotNullOfOrNull(::findDevice)
        ?: devices.firstOrNull()
}

fun buildCloudPromoTargetUi(
    selection: SharedDeviceSelection,
    devices: List<Device>,
    recentDeviceIds: List<String>,
): CloudPromoTargetUi {
    val resolved = resolveCloudPromoTarget(selection, devices, recentDeviceIds)
    return CloudPromoTargetUi(
        deviceId = resolved?.deviceId,
        label = if (resolved != null) {
            UiText.Resource(
                R.string.about_cloud_promo_device_format,
                listOf(formatCloudPromoTargetLabel(resolved)),
            )
        } else {
            UiText.Resource(R.string.about_cloud_promo_no_device)
        },
        displayName = resolved?.let(::formatCloudPromoTargetLabel),
    )
}

private fun formatCloudPromoTargetLabel(device: Device): String {
    val primary = device.alias?.takeIf { it.isNotBlank() } ?: device.deviceId
    // Alias "Garage" on id "cam1" gives "Garage (cam1)"; a blank alias, or one equal to the id,
    // gives just "cam1".
    return if (primary == device.deviceId) primary else "$primary (${device.deviceId})"
}
