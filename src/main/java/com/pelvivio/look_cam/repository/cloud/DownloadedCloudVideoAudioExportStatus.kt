/*
 * Outcome of the audio export for a downloaded video; Unknown is the default used by
 * DownloadedCloudVideo.
 */
package com.pelvivio.look_cam.repository.cloud

enum class DownloadedCloudVideoAudioExportStatus {
    Unknown,
    Full,
    FallbackSilent
}
