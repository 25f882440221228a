/*
 * Gives the result of a cloud media operation as either a typed value or a failure reason. Because
 * Failure is typed on Nothing, covariance lets it stand for any result type.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

sealed interface CloudMediaOpResult<out T> {
    data class Success<out T>(
        val value: T,
    ) : CloudMediaOpResult<T>

    data class Failure(
        val reason: CloudMediaFailureReason,
    ) : CloudMediaOpResult<Nothing>
}
