/*
 * Download center tabs; visibleTasks shows active tasks or filtered history tasks by tab.
 */
package com.pelvivio.look_cam.ui.download

enum class DownloadCenterTab {
    Active,
    History,
}
