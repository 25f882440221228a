/*
 * Translates the converter's audio export status into the repository's own enum, case by case;
 * because the when has no else branch, a new converter status will not compile until it is mapped
 * here.
 */
@file:JvmName("LegacyCloudDownloadRepositoryKt")

package com.pelvivio.look_cam.repository.cloud

import com.pelvivio.look_cam.ppcs.media.cloud.CloudLegacyCsStreamAudioExportStatus

internal fun CloudLegacyCsStreamAudioExportStatus.toLegacyAudioExportStatus():
    LegacyCloudDownloadAudioExportStatus = when (this) {
    CloudLegacyCsStreamAudioExportStatus.Full ->
        LegacyCloudDownloadAudioExportStatus.Full
    CloudLegacyCsStreamAudioExportStatus.FallbackSilent ->
        LegacyCloudDownloadAudioExportStatus.FallbackSilent
}
