/*
 * Carries a decoded PauseLiveview command with its integer value and a log summary of the
 * response.
 */
package com.pelvivio.look_cam.ppcs.protocol

data class PpcsPauseLiveviewCmdEvent(
    override val virtualDeviceId: String,
    override val receivedAt: Long,
    val value: Int,
    val rawSummary: String
) : PpcsTypedCmdEvent {
    override val commandName: String = "PauseLiveview"
}
