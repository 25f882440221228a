/*
 * Gives names to the numeric NAT type codes in a network detection reply.
 */
package com.pelvivio.look_cam.ppcs

/**
 * P2P 网络答复中的 NAT 类型
 */
enum class PpcsNatType(val code: Int) {
    Unknown(0),
    IpRestrictedCone(1),
    PortRestrictedCone(2),
    Symmetric(3),
    DifferentWanIpDetected(4),
    ;

    companion object {
        /**
         * A code with no matching entry, such as 7, falls back to Unknown.
         */
        fun fromCode(code: Int): PpcsNatType =
            entries.find { it.code == code } ?: Unknown
    }
}
