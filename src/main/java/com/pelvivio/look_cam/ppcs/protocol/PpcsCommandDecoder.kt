/*
 * Turns a command response into a typed value; commandName labels decode failures.
 */
package com.pelvivio.look_cam.ppcs.protocol

import com.pelvivio.look_cam.ppcs.session.PpcsCommandResponse

/**
 * 类型化命令响应解码器。
 */
interface PpcsCommandDecoder<T> {
    val commandName: String

    fun decode(response: PpcsCommandResponse): T
}
