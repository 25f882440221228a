/*
 * Picks a status override for devices whose real id is on the Mykj platform according to
 * PpcsIdConverter.isMykjPlatform. resolve returns InvalidId for three listed OEM ids, Denied when
 * the warning check matches outside debug builds, and null, meaning no override, otherwise.
 * Locale, time zone and AP-mode state come from injected providers that are read on each call.
 */
package com.pelvivio.look_cam.repository.device

import com.pelvivio.look_cam.ppcs.PpcsIdConverter
import java.util.Locale
import java.util.TimeZone

class LegacyMykjStatusRestrictionPolicy(
    private val oemId: Int,
    private val isDebugBuild: Boolean,
    private val isApModeWifi: () -> Boolean,
    private val localeProvider: () -> Locale = { Locale.getDefault() },
    private val timeZoneProvider: () -> TimeZone = { TimeZone.getDefault() }
) : DeviceStatusRestrictionPolicy {

    override fun resolve(deviceId: String, realDeviceId: String): DeviceStatus? {
        if (realDeviceId.isBlank() || !PpcsIdConverter.isMykjPlatform(realDeviceId)) {
            return null
        }
        if (isMykjInvalidIdOem()) {
            return DeviceStatus.InvalidId
        }
        return if (isWarningMode()) DeviceStatus.Denied else null
    }

    private fun isMykjInvalidIdOem(): Boolean =
        oemId == OEM_AIBOXCAM || oemId == OEM_BBC || oemId == OEM_LANBIANFU

    private fun isWarningMode(): Boolean {
        if (isDebugBuild) {
            return false
        }
        return matchesLegacyWarningRegion()
    }

    private fun matchesLegacyWarningRegion(): Boolean {
        // For OEM 4 the AP-mode check replaces the region check, so it warns whenever Wi-Fi is not
        // in AP mode.
        if (oemId == OEM_LOOK) {
            return !isApModeWifi()
        }
        val locale = localeProvider()
        // The offset is taken at the current instant, so zones with daylight saving compare as
        // they stand now; 28,800,000 ms is eight hours.
        val offset = timeZoneProvider().getOffset(System.currentTimeMillis())
        return locale.language.startsWith("zh") &&
            locale.country.startsWith("CN") &&
            offset == GMT_PLUS_8_MS
    }

    private companion object {
        const val OEM_AIBOXCAM = 3
        const val OEM_LOOK = 4
        const val OEM_BBC = 5
        const val OEM_LANBIANFU = 6
        const val GMT_PLUS_8_MS = 28_800_000
    }
}
