/*
 * Selection categories derived from the tasks selected in the download center.
 */
package com.pelvivio.look_cam.ui.download

internal enum class DownloadCenterSelectionMode {
    None,
    SucceededLocal,
    Failed,
    Canceled,
    MixedDeleteOnly,
}
