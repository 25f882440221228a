/*
 * Defines the fields every typed CMD event exposes: device, command name and receipt time.
 */
package com.pelvivio.look_cam.ppcs.protocol

sealed interface PpcsTypedCmdEvent {
    val virtualDeviceId: String
    val commandName: String
    val receivedAt: Long

    /**
     * Holds any command without a dedicated event class, keeping its name and a log summary.
     */
    data class Unknown(
        override val virtualDeviceId: String,
        override val commandName: String,
        override val receivedAt: Long,
        val rawSummary: String
    ) : PpcsTypedCmdEvent
}
