/*
 * Lists where a media item came from: a local recording, a cloud download or an SD download.
 */
package com.pelvivio.look_cam.ui.photos

enum class PhotoMediaSource {
    LocalRecording,
    CloudDownload,
    SdDownload
}
