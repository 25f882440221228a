/*
 * Outcome of a command: a reply on success, a reply timeout, or no connection.
 */
package com.pelvivio.look_cam.ppcs.session

sealed interface PpcsCommandResult {
    data class Success(
        val response: PpcsCommandResponse,
    ) : PpcsCommandResult

    data object Timeout : PpcsCommandResult

    data object NotConnected : PpcsCommandResult
}
