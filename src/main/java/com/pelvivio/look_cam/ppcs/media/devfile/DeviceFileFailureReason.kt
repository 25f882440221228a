/*
 * Lists the ways a device-file operation can fail. Fixed cases are singleton objects, and the two
 * cases that carry a numeric code are data classes. Because the interface is sealed, a when over
 * it can be exhaustive.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

/**
 * Failure reason for device-file operations.
 */
sealed interface DeviceFileFailureReason {
    object Offline : DeviceFileFailureReason
    object PasswordError : DeviceFileFailureReason
    object ConnectOver : DeviceFileFailureReason
    object InvalidDevice : DeviceFileFailureReason
    object DownloadTimeout : DeviceFileFailureReason
    object DownloadCanceled : DeviceFileFailureReason
    object DownloadWriteFailed : DeviceFileFailureReason
    object DownloadFailed : DeviceFileFailureReason
    object InvalidPath : DeviceFileFailureReason
    object InvalidId : DeviceFileFailureReason
    /**
     * As data classes, two rejections are equal only when their codes match.
     */
    data class DeviceRejected(val code: Int) : DeviceFileFailureReason
    data class ReadFailed(val code: Int) : DeviceFileFailureReason
    object DecoderUnavailable : DeviceFileFailureReason
    object CommandFailed : DeviceFileFailureReason
    object Unknown : DeviceFileFailureReason
}
