/*
 * Lists the reasons a device file command can fail, as carried by DevFileCommandOutcome.Failure.
 */
package com.pelvivio.look_cam.ppcs.media.devfile

enum class DevFileCommandFailureReason {
    NotConnected,
    Timeout,
    DecodeFailed,
}
