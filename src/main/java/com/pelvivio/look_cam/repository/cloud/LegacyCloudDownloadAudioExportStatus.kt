/*
 * Tells whether audio was fully exported or replaced by silence.
 */
package com.pelvivio.look_cam.repository.cloud

internal enum class LegacyCloudDownloadAudioExportStatus {
    Unknown,
    Full,
    FallbackSilent,
}
