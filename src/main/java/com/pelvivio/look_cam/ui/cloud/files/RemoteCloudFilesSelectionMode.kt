/*
 * Four named selection modes for the remote cloud files list.
 */
package com.pelvivio.look_cam.ui.cloud.files

internal enum class RemoteCloudFilesSelectionMode {
    None,
    DownloadableOnly,
    LocalOnly,
    MixedSelectOnly
}
