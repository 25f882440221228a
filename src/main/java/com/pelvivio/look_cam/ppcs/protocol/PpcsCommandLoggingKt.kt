/*
 * Builds log text for command traffic that leaves out secret values and string contents.
 * toSafeLogSummary sorts the response's value keys and formats at most eight of them through
 * toSafeLogValue, which hides password keys, reduces identifier keys to a length or size through
 * lengthOnlyValue, and reduces other strings and collections to their sizes. toLogLabel gives a
 * state's class name, and fireAndForgetSettleMs picks a delay from waitForCmd.
 */
@file:JvmName("PpcsCommandLoggingKt")

package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse
import com.pelvivio.look_cam.ppcs.session.PpcsSessionState

const val CONFIG_FIRE_AND_FORGET_SETTLE_MS: Long = 500L

/**
 * A null, empty or whitespace-only waitForCmd gives 500 ms, and anything else gives 0, so "" gives
 * 500 and "x" gives 0.
 */
fun fireAndForgetSettleMs(waitForCmd: String?): Long =
    if (waitForCmd.isNullOrBlank()) CONFIG_FIRE_AND_FORGET_SETTLE_MS else 0L

// Summarises a response for logging without exposing credentials or string contents.
fun PpcsCommandResponse.toSafeLogSummary(): String {
    val keys = values.keys.sorted()
    val valueSummary = if (keys.isEmpty()) {
        "values={}"
    } else {
        // With 10 keys, the first 8 in sorted order are shown and ",...+2" is added before the
        // closing brace.
        keys.take(MAX_LOG_FIELDS).joinToString(prefix = "values={", postfix = "", separator = ",") { key ->
            "$key=${values[key].toSafeLogValue(key)}"
        } + (if (keys.size > MAX_LOG_FIELDS) ",...+${keys.size - MAX_LOG_FIELDS}" else "") + "}"
    }
    // rawLen is 0 when rawJson is null.
    return "keys=[${keys.joinToString(",")}] $valueSummary rawLen=${rawJson?.length ?: 0}"
}

fun PpcsSessionState.toLogLabel(): String = this::class.java.simpleName.ifBlank { "Unknown" }

/**
 * The key checks come before the null check, so a null password still prints as <redacted> and a
 * null identifier prints as null.
 */
private fun Any?.toSafeLogValue(key: String): String {
    if (key in REDACTED_VALUE_KEYS) return "<redacted>"
    if (key in LENGTH_ONLY_VALUE_KEYS) return lengthOnlyValue()
    if (this == null) return "null"
    if (key == "cmd") return toString()
    return when (this) {
        is Number, is Boolean -> toString()
        is String -> "len=${length}"
        is List<*> -> "list(size=${size})"
        is Map<*, *> -> "map(size=${size})"
        else -> this::class.java.simpleName
    }
}

private fun Any?.lengthOnlyValue(): String = when (this) {
    null -> "null"
    is String -> "len=${length}"
    is List<*> -> "list(size=${size})"
    is Map<*, *> -> "map(size=${size})"
    else -> this::class.java.simpleName
}

private val REDACTED_VALUE_KEYS = setOf("pwd", "newpwd", "wifiPwd")

private val LENGTH_ONLY_VALUE_KEYS = setOf("sid", "ssid", "wifissid")

private const val MAX_LOG_FIELDS = 8
