/*
 * Converts device timestamp seconds, read as local wall-clock time, into epoch milliseconds; zero
 * or negative input returns 0.
 */
package com.pelvivio.look_cam.repository.devfile

import java.util.TimeZone

fun normalizeTfVideoTimeMillis(
    rawTimeSeconds: Long,
    timeZone: TimeZone = TimeZone.getDefault(),
): Long {
    val utcMillis = rawTimeSeconds.coerceAtLeast(0L) * 1000L
    if (utcMillis <= 0L) return 0L
    val offset = timeZone.getOffset(utcMillis)
    // The offset is looked up again at the estimated instant, so times near a DST switch get the
    // offset in force then.
    return utcMillis - timeZone.getOffset(utcMillis - offset)
}
