/*
 * Defines the fixed set of cloud storage regions, each with a key, label resource, bucket name and
 * endpoint, and picks one either by key or from a time zone. Key lookup trims the input and
 * matches it exactly against the list. Auto-detection maps the time-zone resolver's bucket to a
 * region, and the non-null variant falls back to the default.
 */
package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.R
import com.pelvivio.look_cam.common.time.TimeZoneObsRegionBucket
import com.pelvivio.look_cam.common.time.TimeZoneObsRegionResolver

object CloudObsRegions {
    val AsiaPacific1 = CloudObsRegion(
        key = "apac1_southeast_asia",
        labelResId = R.string.cloud_region_apac1_southeast_asia,
        bucketName = "example-bucket-apac1",
        endPoint = "obs.cn-south-1.myhuaweicloud.com",
    )

    val AsiaPacific2 = CloudObsRegion(
        key = "apac2",
        labelResId = R.string.cloud_region_apac2,
        bucketName = "example-bucket-apac2",
        endPoint = "obs.ap-southeast-2.myhuaweicloud.com",
    )

    val AmericasMiddleEastEurope = CloudObsRegion(
        key = "americas_middle_east_europe",
        labelResId = R.string.cloud_region_americas_middle_east_europe,
        bucketName = "example-bucket-americas",
        endPoint = "obs.sa-brazil-1.myhuaweicloud.com",
    )

    val AfricaTurkey = CloudObsRegion(
        key = "africa_turkey",
        labelResId = R.string.cloud_region_africa_turkey,
        bucketName = "example-bucket-africa",
        endPoint = "obs.af-north-1.myhuaweicloud.com",
    )

    /**
     * fromKey searches in this order; the four keys are distinct, so any match is the only one.
     */
    val all: List<CloudObsRegion> = listOf(
        AsiaPacific1,
        AsiaPacific2,
        AmericasMiddleEastEurope,
        AfricaTurkey,
    )

    val default: CloudObsRegion = AsiaPacific2

    fun fromKey(key: String?): CloudObsRegion? {
        // A null, empty or whitespace-only key returns null, while " apac2 " trims to "apac2" and
        // finds AsiaPacific2.
        val normalizedKey = key?.trim().orEmpty()
        if (normalizedKey.isBlank()) return null
        // The comparison is case-sensitive, so "APAC2" returns null.
        return all.firstOrNull { it.key == normalizedKey }
    }

    /**
     * Never returns null: a time zone the resolver cannot place yields default, which is
     * AsiaPacific2.
     */
    fun autoDetect(
        timeZone: CloudTimeZoneInfo = CloudTimeZones.current(),
    ): CloudObsRegion = autoDetectOrNull(timeZone) ?: default

    fun autoDetectOrNull(
        timeZone: CloudTimeZoneInfo = CloudTimeZones.current(),
    ): CloudObsRegion? {
        return when (
            TimeZoneObsRegionResolver.resolve(
                zoneId = timeZone.id,
                offsetMinutes = timeZone.offsetMinutes,
            )
        ) {
            TimeZoneObsRegionBucket.SoutheastAsia -> AsiaPacific1
            TimeZoneObsRegionBucket.AsiaPacific2 -> AsiaPacific2
            TimeZoneObsRegionBucket.AmericasMiddleEastEurope -> AmericasMiddleEastEurope
            TimeZoneObsRegionBucket.AfricaTurkey -> AfricaTurkey
            // An unplaced time zone stays null here so callers can tell it apart from a real
            // match.
            null -> null
        }
    }
}
