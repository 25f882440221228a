/*
 * Extension functions coerce JSON elements leniently into String, Int or Long: JsonNull gives
 * null, primitives are tried as several forms in turn, and objects or arrays give their JSON text
 * as a string but null as a number.
 */
package com.pelvivio.look_cam.ppcs.protocol

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/**
 * 将 JSON 基础类型宽松地转换为 Kotlin 值类型。
 */
internal fun JsonElement.toLenientString(): String? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> contentOrNull ?: booleanOrNull?.toString() ?: toString()
    else -> toString()
}

/**
 * Tries the numeric form first, then maps true to 1 and false to 0, and last trims the text so
 * content " 7 " gives 7.
 */
internal fun JsonElement.toLenientInt(): Int? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> intOrNull
        ?: longOrNull?.toInt()
        ?: booleanOrNull?.let { if (it) 1 else 0 }
        ?: contentOrNull?.trim()?.toIntOrNull()
    else -> null
}

internal fun JsonElement.toLenientLong(): Long? = when (this) {
    is JsonNull -> null
    is JsonPrimitive -> longOrNull
        ?: intOrNull?.toLong()
        ?: booleanOrNull?.let { if (it) 1L else 0L }
        ?: contentOrNull?.trim()?.toLongOrNull()
    else -> null
}
