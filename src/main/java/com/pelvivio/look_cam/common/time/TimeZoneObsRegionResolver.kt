/*
 * Sorts a time zone into one of four region buckets. It first matches the ID against prefixes and
 * fixed ID sets, then falls back to the UTC offset for offset-style IDs. The ZoneId overload
 * computes the offset at a given instant and delegates to the string overload. The order of the
 * checks settles overlaps: Africa/Turkey, then Americas/Middle East/Europe, then Southeast Asia,
 * then the catch-all Asia-Pacific prefixes. Anything left unmatched yields null.
 */
package com.pelvivio.look_cam.common.time

import java.time.Instant
import java.time.ZoneId

/**
 * 将 [ZoneId] 解析为设备侧 [TimeZoneObsRegionBucket]；无法归类时返回 null。
 */
object TimeZoneObsRegionResolver {

    fun resolve(
        zoneId: ZoneId,
        instant: Instant = Instant.now(),
    ): TimeZoneObsRegionBucket? {
        val id = zoneId.id
        // The offset is taken at the given instant, so a daylight-saving zone can give different
        // values. For example, +08:00 gives 480 minutes.
        val offsetMinutes = zoneId.rules.getOffset(instant).totalSeconds / 60
        return resolve(id, offsetMinutes)
    }

    /**
     * 从 IANA 区域 ID 解析。
     *
     * @param zoneId 如 `Asia/Shanghai`
     * @param offsetMinutes 可选；用于 `GMT±x` 等非传统 Area/City ID 的粗略分类
     */
    fun resolve(
        zoneId: String,
        offsetMinutes: Int? = null,
    ): TimeZoneObsRegionBucket? {
        val id = zoneId.trim()
        if (id.isBlank()) return null

        // Order matters here. Europe/Istanbul would otherwise match the Europe/ prefix, and both
        // the Middle East and Southeast Asia Asia/ IDs must be tested before the generic Asia/
        // prefix.
        if (isAfricaTurkey(id)) return TimeZoneObsRegionBucket.AfricaTurkey
        if (isAmericasMiddleEastEurope(id)) return TimeZoneObsRegionBucket.AmericasMiddleEastEurope
        if (isSoutheastAsia(id)) return TimeZoneObsRegionBucket.SoutheastAsia
        if (isAsiaPacific(id)) return TimeZoneObsRegionBucket.AsiaPacific2

        // Etc/GMT*、GMT±x、Z 等：用偏移量做粗分类
        return resolveOffsetFallback(id, offsetMinutes)
    }

    /**
     * Both Asia/Rangoon and Asia/Yangon, and both Asia/Saigon and Asia/Ho_Chi_Minh, are listed, so
     * either spelling maps to SoutheastAsia.
     */
    private val southeastAsiaZoneIds = setOf(
        "Asia/Bangkok",
        "Asia/Brunei",
        "Asia/Ho_Chi_Minh",
        "Asia/Jakarta",
        "Asia/Jayapura",
        "Asia/Kota_Kinabalu",
        "Asia/Kuala_Lumpur",
        "Asia/Kuching",
        "Asia/Makassar",
        "Asia/Manila",
        "Asia/Phnom_Penh",
        "Asia/Pontianak",
        "Asia/Rangoon",
        "Asia/Saigon",
        "Asia/Singapore",
        "Asia/Vientiane",
        "Asia/Yangon",
        "Asia/Dili",
    )

    /**
     * These Asia/ IDs land in AmericasMiddleEastEurope only because that check runs before the
     * Asia/ prefix test.
     */
    private val middleEastZoneIds = setOf(
        "Asia/Aden",
        "Asia/Amman",
        "Asia/Baghdad",
        "Asia/Bahrain",
        "Asia/Beirut",
        "Asia/Damascus",
        "Asia/Dubai",
        "Asia/Famagusta",
        "Asia/Gaza",
        "Asia/Hebron",
        "Asia/Jerusalem",
        "Asia/Kuwait",
        "Asia/Muscat",
        "Asia/Nicosia",
        "Asia/Qatar",
        "Asia/Riyadh",
        "Asia/Tel_Aviv",
        "Asia/Tehran",
    )

    /**
     * Indian/ IDs in this set map to AfricaTurkey. An Indian/ ID in neither set is not
     * offset-like, so it returns null.
     */
    private val africaAdjacentZoneIds = setOf(
        "Indian/Antananarivo",
        "Indian/Comoro",
        "Indian/Mahe",
        "Indian/Mauritius",
        "Indian/Mayotte",
        "Indian/Reunion",
    )

    private val asiaPacificAdjacentZoneIds = setOf(
        "Indian/Chagos",
        "Indian/Christmas",
        "Indian/Cocos",
        "Indian/Kerguelen",
        "Indian/Maldives",
    )

    private fun isSoutheastAsia(zoneId: String): Boolean = zoneId in southeastAsiaZoneIds

    private fun isAmericasMiddleEastEurope(zoneId: String): Boolean {
        return zoneId.startsWith("America/") ||
            zoneId.startsWith("Europe/") ||
            zoneId.startsWith("Atlantic/") ||
            zoneId in middleEastZoneIds
    }

    private fun isAsiaPacific(zoneId: String): Boolean {
        return zoneId.startsWith("Asia/") ||
            zoneId.startsWith("Australia/") ||
            zoneId.startsWith("Pacific/") ||
            zoneId.startsWith("Antarctica/") ||
            zoneId in asiaPacificAdjacentZoneIds
    }

    /**
     * Bare legacy IDs match only by exact equality, so Turkey counts but other bare IDs return
     * null.
     */
    private fun isAfricaTurkey(zoneId: String): Boolean {
        return zoneId.startsWith("Africa/") ||
            zoneId == "Europe/Istanbul" ||
            zoneId == "Asia/Istanbul" ||
            zoneId == "Turkey" ||
            zoneId in africaAdjacentZoneIds
    }

    private fun resolveOffsetFallback(
        zoneId: String,
        offsetMinutes: Int?,
    ): TimeZoneObsRegionBucket? {
        // Only these ID forms use the offset. Any other unmatched ID returns null even when an
        // offset is supplied.
        val isOffsetLike = zoneId.startsWith("GMT") ||
            zoneId.startsWith("UTC") ||
            zoneId == "UT" ||
            zoneId == "Z" ||
            zoneId.startsWith("Etc/")

        if (!isOffsetLike || offsetMinutes == null) return null

        // Offsets from -59 to -1 minutes and from 241 to 299 minutes match no branch and return
        // null. For example, 270 (+04:30) gives null, 300 gives AsiaPacific2, and 0 gives
        // AmericasMiddleEastEurope.
        return when {
            offsetMinutes <= -60 -> TimeZoneObsRegionBucket.AmericasMiddleEastEurope
            offsetMinutes in 0..240 -> TimeZoneObsRegionBucket.AmericasMiddleEastEurope
            offsetMinutes >= 300 -> TimeZoneObsRegionBucket.AsiaPacific2
            else -> null
        }
    }
}
