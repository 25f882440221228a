/*
 * Kinds of native stream task; the playback config defaults to Playback.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

enum class CloudCsStreamNativeTaskKind {
    Playback,
    Conversion,
    AudioExport,
}
