package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.common.ui.UiText
import com.pelvivio.look_cam.repository.cloud.LegacyCloudConversionState

/**
 * @param audioExportWarning Warning about a failed audio export, if any.
 * @param legacyKey Key of a legacy item, if any.
 * @param convertedMp4Path Local path to the converted MP4 of a legacy item, if any.
 */
data class CloudFileItemUi(
    val fileId: Int,
    val name: String,
    val lastModified: Long,
    val sizeBytes: Long,
    val source: CloudFileSource = CloudFileSource.Cloud,
    val format: CloudFileFormat = CloudFileFormat.Mp4,
    val localPath: String? = null,
    /** Unique key of the item, built from [fileId] and [localPath] by default. */
    val itemKey: String = "cloud:$fileId:${localPath.orEmpty()}",
    val legacyKey: String? = null,
    val convertedMp4Path: String? = null,
    val legacyConversionState: LegacyCloudConversionState = LegacyCloudConversionState.NotRequested,
    val status: CloudFileStatus = CloudFileStatus.ReadyToDownload,
    val progressPercent: Int = 0,
    val progressIndeterminate: Boolean = false,
    val showSelection: Boolean = false,
    val selected: Boolean = false,
    val showActionButton: Boolean = true,
    val actionIsPause: Boolean = false,
    val audioExportWarning: UiText? = null,
)
