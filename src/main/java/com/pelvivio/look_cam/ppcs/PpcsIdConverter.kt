/*
 * Converts device IDs between a compact virtual form, whose first character selects a four-letter
 * prefix, and a hyphenated real form, using two mirrored prefix tables that must be kept in step.
 * For the eleven known prefixes, realToVirtual undoes virtualToReal. IDs starting with PPCS- or
 * RTOS- pass through both unchanged. isMykjPlatform expects the real form that virtualToReal
 * produces.
 */
package com.pelvivio.look_cam.ppcs

/**
 * 虚拟 ID <-> 真实 ID 转换器（统一转换职责）。
 *
 * - 虚拟 ID：首字符 + 控制码 + 设备码
 * - 真实 ID：格式 `前缀-控制码-设备码`
 */
object PpcsIdConverter {
    /**
     * 将云端回传的虚拟 ID 转换为 SDK 连接使用的真实 ID。
     * 空串或未知前缀返回空串；已是真实格式 (PPCS-/RTOS-) 或长度不足则原样返回。
     */
    fun virtualToReal(deviceId: String): String {
        val id = deviceId.trim()
        if (id.isBlank()) return ""
        if (id.startsWith("PPCS-") || id.startsWith("RTOS-")) return id
        // 首字符 -> 前缀 映射表
        val prefix = when {
            id.startsWith("9") -> "AHCC"
            id.startsWith("B") -> "BHCC"
            id.startsWith("C") -> "CHCC"
            id.startsWith("F") -> "FHBB"
            id.startsWith("G") -> "GHBB"
            id.startsWith("H") -> "HHBB"
            id.startsWith("I") -> "IHBB"
            id.startsWith("J") -> "JHBB"
            id.startsWith("K") -> "KHBB"
            id.startsWith("T") -> "THBB"
            id.startsWith("X") -> "XHBB"
            else -> ""
        }
        return try {
            // Characters 1 to 6 form the control code and the rest is the device code, so
            // 9ABCDEFXYZ becomes AHCC-ABCDEF-XYZ; an ID under seven characters throws here, and
            // the catch returns the trimmed ID.
            val control = id.substring(1, 7)
            val device = id.substring(7)
            // This check comes after the substring calls, so a short ID with an unknown first
            // character comes back unchanged rather than empty.
            if (prefix.isBlank()) return ""
            "$prefix-$control-$device"
        } catch (e: Exception) {
            id
        }
    }

    /**
     * 将 SDK 使用的真实 ID 转换回虚拟 ID。
     * 已是虚拟格式或非法格式则原样返回。
     */
    fun realToVirtual(deviceId: String): String {
        val id = deviceId.trim()
        if (id.isBlank()) return ""
        if (id.startsWith("PPCS-") || id.startsWith("RTOS-")) return id
        val parts = id.split("-")
        // A device code that itself contains a hyphen gives more than three parts, so such an ID
        // is returned as is.
        if (parts.size != 3) return id
        val prefix = when (parts[0]) {
            "AHCC" -> "9"
            "BHCC" -> "B"
            "CHCC" -> "C"
            "FHBB" -> "F"
            "GHBB" -> "G"
            "HHBB" -> "H"
            "IHBB" -> "I"
            "JHBB" -> "J"
            "KHBB" -> "K"
            "THBB" -> "T"
            "XHBB" -> "X"
            else -> return id
        }
        val control = parts[1]
        val device = parts[2]
        return "$prefix$control$device"
    }

    /** 是否为 Mykj 平台（*HBB 前缀） */
    fun isMykjPlatform(realDeviceId: String): Boolean {
        // The match is case-sensitive and the input is not trimmed; the AHCC, BHCC and CHCC
        // prefixes give false.
        return realDeviceId.startsWith("FHBB") ||
               realDeviceId.startsWith("GHBB") ||
               realDeviceId.startsWith("HHBB") ||
               realDeviceId.startsWith("IHBB") ||
               realDeviceId.startsWith("JHBB") ||
               realDeviceId.startsWith("KHBB") ||
               realDeviceId.startsWith("THBB") ||
               realDeviceId.startsWith("XHBB")
    }
}
