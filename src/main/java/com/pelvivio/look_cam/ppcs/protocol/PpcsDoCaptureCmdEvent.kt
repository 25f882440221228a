package com.pelvivio.look_cam.ppcs.protocol

/**
 * Typed DoCapture command event that carries its integer value and a raw-message summary string as
 * well as the shared event fields.
 */
data class PpcsDoCaptureCmdEvent(
    override val virtualDeviceId: String,
    override val receivedAt: Long,
    val value: Int,
    val rawSummary: String,
) : PpcsTypedCmdEvent {
    override val commandName: String = "DoCapture"
}
