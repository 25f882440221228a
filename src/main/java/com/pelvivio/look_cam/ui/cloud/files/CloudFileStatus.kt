/*
 * Download states of a file item; CloudFileItemUi defaults each item to ReadyToDownload.
 */
package com.pelvivio.look_cam.ui.cloud.files

enum class CloudFileStatus {
    ReadyToDownload,
    Queued,
    Downloading,
    Downloaded,
}
