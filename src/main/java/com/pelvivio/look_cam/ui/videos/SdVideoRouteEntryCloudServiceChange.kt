/*
 * Passes a trimmed, non-blank service name to the cloud view model, after first clearing the
 * route's cloudServiceChangedDeviceId entry.
 */
package com.pelvivio.look_cam.ui.videos

import androidx.lifecycle.SavedStateHandle
import com.pelvivio.look_cam.ui.cloud.storage.CloudStorageViewModel

internal suspend fun handleCloudServiceChange(
    serviceName: String,
    routeHandle: SavedStateHandle,
    cloudVm: CloudStorageViewModel
) {
    // A blank or whitespace-only name changes nothing, while " abc " is passed on as "abc".
    serviceName
        .trim()
        .takeIf { it.isNotBlank() }
        ?.let { effectiveServiceName ->
            routeHandle["cloudServiceChangedDeviceId"] = ""
            cloudVm.onCloudServiceChanged(effectiveServiceName)
        }
}
