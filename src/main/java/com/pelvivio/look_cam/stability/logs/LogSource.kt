/*
 * Log sources, with the argument strings that name them.
 */
package com.pelvivio.look_cam.stability.logs

enum class LogSource(val argValue: String) {
    XLOG("xlog"),
    CRASH("crash");

    companion object {
        /**
         * Unknown, blank or null values fall back to XLOG.
         */
        fun fromArg(value: String?): LogSource =
            when (value.orEmpty().trim()) {
                CRASH.argValue -> CRASH
                XLOG.argValue -> XLOG
                else -> XLOG
            }
    }
}
