/*
 * Declares the six display states shared by all download row presentation helpers.
 */
package com.pelvivio.look_cam.ui.download

/** 下载项展示用的统一状态（由下载任务、本地视频文件、云端文件的状态映射而来）。 */
enum class DownloadVisualStatus {
    Ready,
    Queued,
    Running,
    Succeeded,
    Failed,
    Canceled,
}
