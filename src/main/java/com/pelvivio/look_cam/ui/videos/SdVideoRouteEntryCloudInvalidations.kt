/*
 * Forwards every value emitted by the store's invalidations flow to the cloud storage view model,
 * and suspends the caller for as long as that collection runs.
 */
package com.pelvivio.look_cam.ui.videos

import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel
import com.pelvivio.look_cam.ui.refresh.RefreshInvalidationStore
import kotlinx.coroutines.flow.collectLatest

internal suspend fun collectCloudInvalidations(
    refreshInvalidationStore: RefreshInvalidationStore,
    cloudVm: CloudStorageViewModel
) {
    refreshInvalidationStore.invalidations.collectLatest {
        cloudVm.onCloudRefreshInvalidationChanged()
    }
}
