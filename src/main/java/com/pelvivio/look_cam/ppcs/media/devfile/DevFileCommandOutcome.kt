/*
 * Result of a device file command, either a value or a failure reason, each carrying a retry flag
 * that defaults to false.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

sealed interface DevFileCommandOutcome<out R> {
    val shouldRetryFresh: Boolean

    data class Success<R>(
        val value: R,
        override val shouldRetryFresh: Boolean = false,
    ) : DevFileCommandOutcome<R>

    /**
     * Being typed Nothing lets one Failure stand for any R.
     */
    data class Failure(
        val reason: DevFileCommandFailureReason,
        override val shouldRetryFresh: Boolean = false,
    ) : DevFileCommandOutcome<Nothing>
}
