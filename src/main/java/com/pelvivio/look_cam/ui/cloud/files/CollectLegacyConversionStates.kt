/*
 * Collects the repository's conversion states until the flow ends or is cancelled, passing each
 * emission to a LegacyConversionStateCollector.
 */
package com.pelvivio.look_cam.ui.cloud.files

import com.pelvivio.look_cam.repository.cloud.LegacyCloudDownloadRepository

internal suspend fun collectLegacyConversionStates(
    repository: LegacyCloudDownloadRepository,
    viewModel: CloudFilesViewModel
) {
    repository.conversionStates.collect(LegacyConversionStateCollector(viewModel, repository))
}
