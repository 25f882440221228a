package com.pelvivio.look_cam.ppcs.protocol

/**
 * 描述一条强类型请求命令在发送后应如何等待并解码下行结果。
 */
data class PpcsTypedCommandSpec<T>(
    val waitForCmd: String,
    val timeoutMs: Long,
    val decoder: PpcsCommandDecoder<T>,
)
