/*
 * Holds a command reply as optional raw JSON, a map of parsed values and optional raw bytes, with
 * typed lookups that fall back to defaults.
 */
package com.pelvivio.look_cam.ppcs.session

data class PpcsCommandResponse(
    val rawJson: String? = null,
    val values: Map<String, Any?> = emptyMap(),
    val rawPayload: ByteArray? = null,
) {
    /**
     * Any present non-null value is turned into text by toString, so the number 5 gives "5". A
     * missing key or a null value gives defaultValue.
     */
    fun string(name: String, defaultValue: String = ""): String = values[name]?.toString() ?: defaultValue

    /**
     * Numbers are truncated toward zero by toInt, so 3.9 gives 3, and a Long outside Int range
     * wraps. Strings parse only as whole numbers, so "12" gives 12 but "12.0" gives the default.
     */
    fun int_(name: String, defaultValue: Int): Int =
        when (val v = values[name]) {
            is Int -> v
            is Long -> v.toInt()
            is Number -> v.toInt()
            is String -> v.toIntOrNull() ?: defaultValue
            else -> defaultValue
        }

    // The payload is compared by content, not by reference.
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PpcsCommandResponse

        if (rawJson != other.rawJson) return false
        if (values != other.values) return false
        if (!rawPayload.contentEquals(other.rawPayload)) return false

        return true
    }

    override fun hashCode(): Int {
        // A null rawJson and a null payload each add 0, in line with equals.
        var result = rawJson?.hashCode() ?: 0
        result = 31 * result + values.hashCode()
        result = 31 * result + (rawPayload?.contentHashCode() ?: 0)
        return result
    }
}
