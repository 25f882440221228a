/*
 * Lists the states a download task can be in.
 */
package com.pelvivio.look_cam.ui.download

enum class DownloadTaskStatus {
    Queued,
    Running,
    Succeeded,
    Failed,
    Canceled,
}
