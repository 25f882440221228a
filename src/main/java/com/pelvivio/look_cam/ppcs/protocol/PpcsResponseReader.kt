/*
 * Reads typed values from a command response's values map and converts whatever type the parser
 * stored into the type the caller asks for. Each getter looks up the name and converts Int, Long,
 * other numbers, numeric strings or booleans as needed. It falls back to a default when the key is
 * absent or the value does not convert. Lists and maps also accept org.json arrays and objects.
 */
package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

import org.json.JSONArray
import org.json.JSONObject

internal class PpcsResponseReader(private val response: PpcsCommandResponse) {
    fun has(name: String): Boolean = response.values.containsKey(name)

    fun contains(name: String): Boolean = has(name)

    private fun value(name: String): Any? = response.values[name]

    /**
     * Numbers are truncated by toInt. A string "12" gives 12, "1.5" gives the default, and true
     * maps to 1.
     */
    fun int(name: String, defaultValue: Int = 0): Int {
        return when (val value = value(name)) {
            is Int -> value
            is Long -> value.toInt()
            is Number -> value.toInt()
            is String -> value.toIntOrNull() ?: defaultValue
            is Boolean -> if (value) 1 else 0
            else -> defaultValue
        }
    }

    fun long(name: String, defaultValue: Long = 0L): Long {
        return when (val value = value(name)) {
            is Long -> value
            is Int -> value.toLong()
            is Number -> value.toLong()
            is String -> value.toLongOrNull() ?: defaultValue
            is Boolean -> if (value) 1L else 0L
            else -> defaultValue
        }
    }

    /**
     * A number counts as true only when it equals trueValue, so with the default of 1 a stored 2
     * reads as false. A string is tried as an integer first, then as "true" or "false" ignoring
     * case.
     */
    fun boolean(name: String, trueValue: Int = 1, defaultValue: Boolean = false): Boolean {
        return when (val value = value(name)) {
            is Boolean -> value
            is Number -> value.toInt() == trueValue
            is String -> value.toIntOrNull()?.let { it == trueValue } ?: when {
                value.equals("true", ignoreCase = true) -> true
                value.equals("false", ignoreCase = true) -> false
                else -> defaultValue
            }
            else -> defaultValue
        }
    }

    fun string(name: String, defaultValue: String = ""): String {
        // Any present value becomes its toString, so the default applies only when the key is
        // missing or holds null.
        return value(name)?.toString() ?: defaultValue
    }

    fun list(name: String): List<*> {
        return when (val value = value(name)) {
            is List<*> -> value
            is JSONArray -> buildList {
                for (index in 0 until value.length()) {
                    add(value.opt(index))
                }
            }
            else -> emptyList<Any?>()
        }
    }

    fun map(name: String): Map<*, *>? {
        return when (val value = value(name)) {
            is Map<*, *> -> value
            is JSONObject -> value.toLinkedMap()
            else -> null
        }
    }
}
