/*
 * Formats epoch-millisecond timestamps into fixed date and date-time patterns, and shifts
 * yyyy-MM-dd day strings by whole days. Each function builds its own SimpleDateFormat from the
 * given locale and time zone, which default to Locale.ROOT and the device's default zone. The same
 * instant can therefore give a different day in another zone.
 */
@file:JvmName("TimeUtilKt")

package com.pelvivio.look_cam.common.time

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

fun formatDateYyyyMmDd(
    timestampMs: Long,
    locale: Locale = Locale.ROOT,
    timeZone: TimeZone = TimeZone.getDefault(),
): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd", locale)
    sdf.timeZone = timeZone
    return sdf.format(Date(timestampMs))
}

fun formatDateTimeYyyyMmDdHhMmSs(
    timestampMs: Long,
    locale: Locale = Locale.ROOT,
    timeZone: TimeZone = TimeZone.getDefault(),
): String {
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale)
    sdf.timeZone = timeZone
    return sdf.format(Date(timestampMs))
}

/**
 * 默认输出：`yyyyMMdd_HHmmss`（默认使用本地时区）
 */
fun formatFileTimestampYyyyMmDdHhMmSs(
    timestampMs: Long,
    locale: Locale = Locale.ROOT,
    timeZone: TimeZone = TimeZone.getDefault(),
): String {
    // The underscore-joined pattern gives strings such as 20240521_083045, with no separators that
    // need escaping.
    val sdf = SimpleDateFormat("yyyyMMdd_HHmmss", locale)
    sdf.timeZone = timeZone
    return sdf.format(Date(timestampMs))
}

fun todayStringYyyyMmDd(
    nowMs: Long = System.currentTimeMillis(),
    locale: Locale = Locale.ROOT,
    timeZone: TimeZone = TimeZone.getDefault(),
): String = formatDateYyyyMmDd(nowMs, locale, timeZone)

/**
 * 对 `yyyy-MM-dd` 做天偏移；失败返回 null
 */
fun shiftDayStringYyyyMmDd(
    day: String,
    offset: Int,
    locale: Locale = Locale.ROOT,
    timeZone: TimeZone = TimeZone.getDefault(),
): String? {
    val text = day.trim()
    // Empty or whitespace-only input returns null before any parsing is attempted.
    if (text.isBlank()) return null
    val sdf = SimpleDateFormat("yyyy-MM-dd", locale).apply { this.timeZone = timeZone }
    return try {
        // SimpleDateFormat is lenient by default, so an out-of-range day such as month 02 day 30
        // rolls into the next month instead of failing. Trailing text after a valid date is
        // ignored.
        val base = sdf.parse(text) ?: return null
        val calendar = Calendar.getInstance(timeZone, locale).apply { time = base }
        // Calendar.add carries across month and year ends, so day 31 plus 1 gives day 1 of the
        // next month, and a negative offset goes back.
        calendar.add(Calendar.DAY_OF_MONTH, offset)
        sdf.format(calendar.time)
    } catch (_: ParseException) {
        null
    }
}

/**
 * Pass this as timeZone when the output must not depend on the device's zone.
 */
fun utcTimeZone(): TimeZone = TimeZone.getTimeZone("UTC")
