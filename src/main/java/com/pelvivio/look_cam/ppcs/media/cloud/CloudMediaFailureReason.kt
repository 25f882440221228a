/*
 * Sorts the failure of a cloud media operation into four kinds. Each kind is a data class that
 * carries the CloudMediaOperation it failed in, so a `when` over the reason is exhaustive and
 * still knows which operation broke.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

sealed interface CloudMediaFailureReason {
    val operation: CloudMediaOperation

    data class InvalidInput(
        override val operation: CloudMediaOperation,
    ) : CloudMediaFailureReason

    data class Preempted(
        override val operation: CloudMediaOperation,
    ) : CloudMediaFailureReason

    data class Canceled(
        override val operation: CloudMediaOperation,
    ) : CloudMediaFailureReason

    data class ProcessingFailed(
        override val operation: CloudMediaOperation,
    ) : CloudMediaFailureReason
}
