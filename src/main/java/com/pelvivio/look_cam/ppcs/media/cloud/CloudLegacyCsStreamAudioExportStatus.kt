/*
 * Tells whether an export kept the full audio or fell back to silence.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

enum class CloudLegacyCsStreamAudioExportStatus {
    Full,
    FallbackSilent,
}
