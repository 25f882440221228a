/*
 * Download states a listed video file can be in.
 */
package com.pelvivio.look_cam.ui.videos

enum class VideoFileStatus {
    ReadyToDownload,
    Queued,
    Downloading,
    Downloaded,
}
