package com.pelvivio.look_cam.ui.device.add

/**
 * What a scanned add-device code holds: a device id, an IMEI to look up, or other text.
 */
sealed interface AddDeviceScanPayload {
    val value: String

    data class DeviceId(override val value: String) : AddDeviceScanPayload

    data class Imei(override val value: String) : AddDeviceScanPayload

    data class Raw(override val value: String) : AddDeviceScanPayload
}
