/*
 * Holds either a value or a failure reason. The out T lets one Failure type fit every result.
 */
package com.pelvivio.look_cam.ppcs.media.live

sealed interface LivePreviewResult<out T> {

    data class Success<T>(
        val value: T
    ) : LivePreviewResult<T>

    data class Failure(
        val reason: LivePreviewFailureReason
    ) : LivePreviewResult<Nothing>
}
