/*
 * Enumerates the six purposes a session can be tagged with; the comparators elsewhere sort them by
 * name.
 */
package com.pelvivio.look_cam.ppcs.session

enum class PpcsSessionPurpose {
    Preview,
    Playback,
    DeviceFile,
    Config,
    AccessCheck,
    StatusCheck,
}
