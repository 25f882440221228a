/*
 * Carries the decoded state and result codes and picks one of them.
 */
package com.pelvivio.look_cam.ppcs.protocol.session

data class PpcsStateResultResponse(
    val state: Int?,
    val result: Int?,
) {
    /**
     * Prefers state, then result, then the default, so a null state with a result of 0 gives 0.
     */
    fun preferredCode(defaultValue: Int = -1): Int = state ?: result ?: defaultValue
}
