/*
 * Orders tasks by createdAt ascending, so the oldest-created task comes first.
 */
package com.pelvivio.look_cam.ui.download

internal class DownloadCenterRepositoryBuildActiveSummaryComparator : Comparator<DownloadTask> {
    override fun compare(a: DownloadTask, b: DownloadTask): Int = compareValues(a.createdAt, b.createdAt)
}
