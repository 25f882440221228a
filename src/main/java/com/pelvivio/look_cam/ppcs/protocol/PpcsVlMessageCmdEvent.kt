/*
 * Typed event for a vlMessage reply that carries the sub-command, an optional USB status, an
 * optional result code and a raw summary.
 */
package com.pelvivio.look_cam.ppcs.protocol

/**
 * `vlMessage` 命令的协议事件。
 *
 * 承载子命令（sonCmd）及其执行结果。
 */
data class PpcsVlMessageCmdEvent(
    override val virtualDeviceId: String,
    override val receivedAt: Long,
    val sonCmd: String,
    val usbStatus: Int?,
    val result: Int?,
    val rawSummary: String,
) : PpcsTypedCmdEvent {
    override val commandName: String = "vlMessage"
}
