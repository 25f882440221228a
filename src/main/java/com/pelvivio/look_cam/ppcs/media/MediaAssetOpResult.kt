/*
 * Carries a media operation's outcome as either a typed value or a failure reason.
 */
package com.pelvivio.look_cam.ppcs.media

sealed interface MediaAssetOpResult<out T> {
    data class Success<T>(
        val value: T,
    ) : MediaAssetOpResult<T>

    data class Failure(
        val reason: MediaAssetFailureReason,
    ) : MediaAssetOpResult<Nothing>
}
