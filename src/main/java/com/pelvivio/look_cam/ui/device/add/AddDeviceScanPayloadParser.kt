/*
 * Classifies a trimmed scanned or typed string as a device id, then as an IMEI, and otherwise as
 * raw text; blank input gives null.
 */
package com.pelvivio.look_cam.ui.device.add

object AddDeviceScanPayloadParser {
    /**
     * Finds an IMEI: field bounded by the string start or end or by semicolons, in any case, so
     * "a;imei:1234567890;b" gives 1234567890.
     */
    private val imeiRegex = Regex("""(?:^|;)IMEI:([0-9]{10,20})(?:;|$)""", RegexOption.IGNORE_CASE)
    private val plainImeiRegex = Regex("""^[0-9]{10,20}$""")
    private val directDeviceIdRegex = Regex("""^(?:[A-Za-z0-9]{12}|(?=.*[-A-Za-z])[A-Za-z0-9-]{12,})$""")

    // 直接输入的设备 ID 规则：
    // 1. 恰好 12 位字母或数字
    // 2. 12 位以上的字母、数字或 -，且必须包含 - 或字母
    fun parse(rawValue: String): AddDeviceScanPayload? {
        val normalizedValue = rawValue.trim()
        if (normalizedValue.isBlank()) return null

        // This check runs first, so a bare 12-digit number such as 123456789012 becomes a
        // DeviceId, not an Imei.
        parseDirectDeviceId(normalizedValue)?.let {
            return AddDeviceScanPayload.DeviceId(it)
        }

        parseImei(normalizedValue)?.let {
            return AddDeviceScanPayload.Imei(it)
        }

        return AddDeviceScanPayload.Raw(normalizedValue)
    }

    private fun parseDirectDeviceId(rawValue: String): String? {
        val validDirectValue = directDeviceIdRegex.matches(rawValue)
        return rawValue.takeIf { validDirectValue }
    }

    private fun parseImei(rawValue: String): String? {
        val matchedImei = imeiRegex.find(rawValue)
            ?.groupValues
            ?.getOrNull(1)
            ?.trim()
            ?.takeIf { it.isNotBlank() }
        if (matchedImei != null) return matchedImei

        // This fallback takes bare strings of 10 to 20 digits, so a 13-digit number lands here
        // because longer direct ids need a letter or a dash.
        return rawValue.takeIf { plainImeiRegex.matches(it) }
    }
}
