/*
 * Models a typed command call's outcome: a decoded value, or one of three value-less failures
 * typed as Nothing.
 */
package com.pelvivio.look_cam.ppcs.protocol

/**
 * 强类型命令调用结果。
 */
sealed interface PpcsTypedCommandResult<out T> {
    data class Success<T>(
        val value: T,
    ) : PpcsTypedCommandResult<T>

    data object NotConnected : PpcsTypedCommandResult<Nothing>
    data object Timeout : PpcsTypedCommandResult<Nothing>

    /**
     * Keeps the command name and a raw summary of the reply; cause defaults to null.
     */
    data class DecodeFailed(
        val commandName: String,
        val rawSummary: String,
        val cause: Throwable? = null,
    ) : PpcsTypedCommandResult<Nothing>
}
