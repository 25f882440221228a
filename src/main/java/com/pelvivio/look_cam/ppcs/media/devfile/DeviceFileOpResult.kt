package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * Result of a device-file operation:
 *  - [Success] carries decoded typed payload.
 *  - [Failure] carries one of [DeviceFileFailureReason].
 */
sealed interface DeviceFileOpResult<out T> {
    data class Success<T>(val value: T) : DeviceFileOpResult<T>
    /**
     * Typed as Nothing, so with out T one Failure fits any DeviceFileOpResult<T>.
     */
    data class Failure(val reason: DeviceFileFailureReason) : DeviceFileOpResult<Nothing>
}
