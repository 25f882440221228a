/*
 * Produces the current time as an ISO‑8601 string with a zone offset, and reports a zone's current
 * UTC offset in seconds or hours. The no-argument formatter uses java.time on API 26+ and
 * SimpleDateFormat below that. Each call reads the clock afresh and keeps no state.
 */
package com.pelvivio.look_cam.common.time

import android.os.Build
import androidx.annotation.RequiresApi
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {
    /**
     * 生成ISO 8601格式的时间字符串（带偏移量）
     * @return 例如：2024-05-21T08:30:45+08:00
     */
    fun nowIsoOffset(): String {
        // On this branch ISO_OFFSET_DATE_TIME prints fractional seconds whenever the instant has
        // them, so the output may carry a .SSS part that the legacy branch never emits.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8.0+ 使用java.time API
            nowIsoOffsetJavaTimeDefault()
        } else {
            // Android 8.0以下使用SimpleDateFormat
            val timeZone = TimeZone.getDefault()
            nowIsoOffsetLegacy(timeZone)
        }
    }

    /**
     * 使用指定时区生成ISO 8601格式时间
     */
    @RequiresApi(Build.VERSION_CODES.O)
    fun nowIsoOffset(zoneId: ZoneId): String {
        return nowIsoOffsetJavaTime(zoneId)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun nowIsoOffsetJavaTime(zoneId: ZoneId): String {
        // The zone rules at this instant decide the offset, so a zone with daylight saving time
        // yields different offsets across the year.
        val zonedDateTime = Instant.now().atZone(zoneId)
        return DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(zonedDateTime)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun nowIsoOffsetJavaTimeDefault(): String {
        val zoneId = ZoneId.systemDefault()
        return nowIsoOffsetJavaTime(zoneId)
    }

    private fun nowIsoOffsetLegacy(timeZone: TimeZone): String {
        // XXX prints the offset as +08:00, and as Z for a zero offset. A new formatter is built
        // per call, so no SimpleDateFormat instance is shared between threads.
        val sdf = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US)
        sdf.timeZone = timeZone
        return sdf.format(Date())
    }

    /**
     * 获取当前时区与 UTC 的偏移（单位：秒，东八区为 28800）
     */
    fun currentTimezoneOffsetSeconds(timeZone: TimeZone = TimeZone.getDefault(), nowMs: Long = System.currentTimeMillis()): Int = timeZone.getOffset(nowMs) / 1000

    /**
     * 获取当前时区与 UTC 的偏移（单位：小时，东八区为 8）
     */
    fun currentTimezoneOffsetHours(timeZone: TimeZone = TimeZone.getDefault(), nowMs: Long = System.currentTimeMillis()): Int = currentTimezoneOffsetSeconds(timeZone, nowMs) / 3600
}
