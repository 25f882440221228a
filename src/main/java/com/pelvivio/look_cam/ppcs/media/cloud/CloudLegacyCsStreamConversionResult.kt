/*
 * Pairs the converted file's path with the way its audio was exported.
 */
package com.pelvivio.look_cam.ppcs.media.cloud

data class CloudLegacyCsStreamConversionResult(
    val outputPath: String,
    val audioExportStatus: CloudLegacyCsStreamAudioExportStatus,
)
